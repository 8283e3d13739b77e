/*
 * Cancels a session through CancelSessionFunction, keeping the base failure mapping.
 */
package com.solvivo.paymentlinks.usecase

internal class CancelSessionUseCase : BaseUseCase(CancelSessionFunction())
