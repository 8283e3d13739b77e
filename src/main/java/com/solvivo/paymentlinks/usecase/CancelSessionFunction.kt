/*
 * Builds a POST to the boot response's cancel path, sending the session token as a bearer
 * Authorization header. It returns the executor's flow mapped by CancelSessionCall.
 */
package com.solvivo.paymentlinks.usecase

import com.solvivo.paymentlinks.config.ConfigManager
import com.solvivo.paymentlinks.http.FlowRequestExecutor
import com.solvivo.paymentlinks.http.HttpRequest
import com.solvivo.paymentlinks.repository.CancelSessionCall
import com.solvivo.paymentlinks.repository.PaymentLinksRepoImpl
import kotlinx.coroutines.flow.Flow

internal class CancelSessionFunction : (UseCaseData) -> Flow<Any> {
    override fun invoke(sessionId: UseCaseData): Flow<Any> {
        // Throws if the boot response has not been loaded.
        val cancelPath = ConfigManager.bootResponseDTO!!.paths.cancelPath
        val url = ConfigManager.bootResponseDTO?.paths?.baseUrl + cancelPath
        // On a duplicate key the right-hand map wins, so this Authorization replaces any from the
        // shared headers.
        val headers =
            PaymentLinksRepoImpl.getHeaders() + mapOf("Authorization" to "Bearer ${sessionId.payload as String?}")
        val request = HttpRequest(
            method = "POST",
            url = url,
            headers = headers
        )

        return FlowRequestExecutor.execute(
            request = request,
            responseMapper = CancelSessionCall(sessionId)
        )
    }
}
