/*
 * Serializes a log event to JSON and POSTs it to the log URL from the boot log model, returning
 * the executor's flow mapped by PostLogCall.
 */
package com.solvivo.paymentlinks.usecase

import com.solvivo.paymentlinks.config.ConfigManager
import com.solvivo.paymentlinks.http.FlowRequestExecutor
import com.solvivo.paymentlinks.http.HttpRequest
import com.solvivo.paymentlinks.repository.PaymentLinksRepoImpl
import com.solvivo.paymentlinks.repository.PostLogCall
import com.solvivo.paymentlinks.network.data.dto.request.LogEventRequestDTO
import kotlinx.coroutines.flow.Flow

internal class LogEventFunction : (UseCaseData) -> Flow<Any> {
    override fun invoke(logEventRequest: UseCaseData): Flow<Any> {
        val url = ConfigManager.bootLogModel!!.logUrl
        // The payload must be a LogEventRequestDTO, or the cast throws.
        val body = PaymentLinksRepoImpl.json.value.encodeToString(LogEventRequestDTO.serializer(), logEventRequest.payload as LogEventRequestDTO)

        // Unlike the analytics request, no headers are passed here.
        val request = HttpRequest(
            method = "POST",
            url = url,
            body = body
        )
        return FlowRequestExecutor.execute(
            request = request,
            responseMapper = PostLogCall(logEventRequest)
        )
    }
}
