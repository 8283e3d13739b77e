/*
 * Runs a session-cancellation request as a suspend function of HttpRequest. It logs the use-case
 * data, takes the shared client and a policy built by createRequestPolicy from the order
 * validation, then runs ExecuteCancelRequest with the CancelSessionResponseDTO serializer. The
 * call is bounded by the policy's timeout, and a timeout comes back as a returned error response
 * rather than a thrown exception.
 */
package com.solvivo.paymentlinks.repository

import com.solvivo.paymentlinks.Logger
import com.solvivo.paymentlinks.config.ConfigManager
import com.solvivo.paymentlinks.http.HttpError
import com.solvivo.paymentlinks.http.HttpRequest
import com.solvivo.paymentlinks.http.HttpResponse
import com.solvivo.paymentlinks.http.NetworkError
import com.solvivo.paymentlinks.usecase.UseCaseData
import com.solvivo.paymentlinks.network.data.dto.response.CancelSessionResponseDTO
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

@Suppress("FunctionName")
internal class CancelSessionCall(
    private val requestData: UseCaseData,
) : suspend (HttpRequest) -> HttpResponse {
    override suspend operator fun invoke(request: HttpRequest): HttpResponse {
        Logger.log(
            tag = "PaymentLinksRepoImpl.cancelSession",
            message = "Posting session cancellation: $requestData"
        )

        val requestExecutor = PaymentLinksRepoImpl.client.value

        val policy = PaymentLinksRepoImpl.createRequestPolicy(PaymentLinksRepoImpl.getOrderValidation())

        Logger.log(
            tag = "DefaultHttpExecutor.execute",
            message = "Executing request: $request. policy: $policy"
        )

        val responseAdapter = CancelSessionResponseDTO.serializer()

        return try {
            // policy.timeout is read as milliseconds, so a value of 3000 cancels the executor call
            // after three seconds.
            withTimeout(policy.timeout.toDuration(DurationUnit.MILLISECONDS)) {
                ExecuteCancelRequest(requestExecutor, request, policy, responseAdapter)()
            }
        } catch (e: TimeoutCancellationException) {
            // A timeout becomes a NetworkError only when the policy asks for a network check and
            // the observer reports no connection; otherwise it is reported as a 500 HttpError.
            if (policy.checkNetwork && !ConfigManager.networkObserver.isConnected()) {
                NetworkError(request, java.io.IOException("Timeout reached! No internet!"))
            } else {
                HttpError(500, request, "Timeout!")
            }
        }
    }
}
