/*
 * Sends analytics events via AnalyticsEventFunction, keeping the base failure mapping unchanged.
 */
package com.solvivo.paymentlinks.usecase

internal class AnalyticsEventUseCase : BaseUseCase(AnalyticsEventFunction())
