/*
 * Sends log events via LogEventFunction, keeping the base failure mapping.
 */
package com.solvivo.paymentlinks.usecase

internal class LogEventUseCase : BaseUseCase(LogEventFunction())
