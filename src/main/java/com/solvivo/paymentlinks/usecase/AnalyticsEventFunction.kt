/*
 * Builds a POST request that sends an analytics event as JSON to the events URL from the boot log
 * model, with the shared headers. It returns the request executor's flow, whose responses
 * PostAnalyticsCall maps.
 */
package com.solvivo.paymentlinks.usecase

import com.solvivo.paymentlinks.config.ConfigManager
import com.solvivo.paymentlinks.http.FlowRequestExecutor
import com.solvivo.paymentlinks.http.HttpRequest
import com.solvivo.paymentlinks.repository.PaymentLinksRepoImpl
import com.solvivo.paymentlinks.repository.PostAnalyticsCall
import com.solvivo.paymentlinks.network.data.dto.request.AnalyticEventRequestDTO
import kotlinx.coroutines.flow.Flow

internal class AnalyticsEventFunction : (UseCaseData) -> Flow<Any> {
    override fun invoke(analyticEventRequest: UseCaseData): Flow<Any> {
        // The boot log model must be loaded before this runs; if it is still null, the !! throws.
        val url = ConfigManager.bootLogModel!!.eventsUrl
        val headers = PaymentLinksRepoImpl.getHeaders()
        // The payload must be an AnalyticEventRequestDTO, or the cast throws.
        val body = PaymentLinksRepoImpl.json.value.encodeToString(AnalyticEventRequestDTO.serializer(), analyticEventRequest.payload as AnalyticEventRequestDTO)
        val request = HttpRequest(
            method = "POST",
            url = url,
            headers = headers,
            body = body,
        )

        return FlowRequestExecutor.execute(
            request = request,
            responseMapper = PostAnalyticsCall(analyticEventRequest)
        )
    }
}
