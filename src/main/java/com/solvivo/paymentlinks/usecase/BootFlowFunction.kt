/*
 * Builds a GET request for the configuration URL, setting only the method and URL, and returns the
 * executor's flow mapped by GetBootCall. It takes no input, so BootUseCase uses the no-argument
 * base constructor.
 */
package com.solvivo.paymentlinks.usecase

import com.solvivo.paymentlinks.http.FlowRequestExecutor
import com.solvivo.paymentlinks.http.HttpRequest
import com.solvivo.paymentlinks.repository.GetBootCall
import com.solvivo.paymentlinks.repository.PaymentLinksRepoImpl
import kotlinx.coroutines.flow.Flow

internal class BootFlowFunction : () -> Flow<Any> {
    override fun invoke(): Flow<Any> {
        val url = PaymentLinksRepoImpl.buildConfigUrl(true)
        val request = HttpRequest(
            method = "GET",
            url = url,
        )
        return FlowRequestExecutor.execute(
            request = request,
            responseMapper = GetBootCall()
        )
    }
}
