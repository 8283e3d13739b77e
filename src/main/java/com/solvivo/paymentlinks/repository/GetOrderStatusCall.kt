/*
 * Fetches an order's status. It builds a RequestPolicy from the order validation's retry, rate and
 * timeout, the connection's network timeout, and the given limits and options. It then runs
 * ExecuteRequest with the OrderResponseDTO serializer under that policy's timeout. A timeout is
 * returned as a NetworkError when the policy asks for a network check and no connection is seen,
 * and as a 500 HttpError otherwise.
 */
package com.solvivo.paymentlinks.repository

import com.solvivo.paymentlinks.Logger
import com.solvivo.paymentlinks.config.ConfigManager
import com.solvivo.paymentlinks.http.HttpError
import com.solvivo.paymentlinks.http.HttpRequest
import com.solvivo.paymentlinks.http.HttpResponse
import com.solvivo.paymentlinks.http.NetworkError
import com.solvivo.paymentlinks.http.RequestPolicy
import com.solvivo.paymentlinks.usecase.OrderLimits
import com.solvivo.paymentlinks.usecase.OrderOptions
import com.solvivo.paymentlinks.usecase.UseCaseData
import com.solvivo.paymentlinks.network.data.dto.response.OrderResponseDTO
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

@Suppress("FunctionName")
internal class GetOrderStatusCall(
    private val requestData: UseCaseData,
    private val limits: OrderLimits,
    private val options: OrderOptions,
) : suspend (HttpRequest) -> HttpResponse {
    override suspend operator fun invoke(request: HttpRequest): HttpResponse {
        Logger.log(
            tag = "PaymentLinksRepoImpl.getOrderStatus",
            message = "Fetching order status: $requestData"
        )

        // The validation is read once, so retry, rate and timeout all come from the same object.
        val orderValidation = PaymentLinksRepoImpl.getOrderValidation()

        val requestExecutor = PaymentLinksRepoImpl.client.value

        // The policy is assembled here rather than by createRequestPolicy, so the limits and
        // options reach the executor. With no connection config, the network timeout is 0.
        val policy = RequestPolicy(
            orderValidation.retry,
            orderValidation.rate,
            orderValidation.timeout,
            PaymentLinksRepoImpl.getConnection()?.networkTimeout ?: 0,
            limits,
            options,
        )

        Logger.log(
            tag = "DefaultHttpExecutor.execute",
            message = "Executing request: $request. policy: $policy"
        )

        val responseAdapter = OrderResponseDTO.serializer()

        return try {
            withTimeout(policy.timeout.toDuration(DurationUnit.MILLISECONDS)) {
                ExecuteRequest(requestExecutor, request, policy, responseAdapter)()
            }
        } catch (e: TimeoutCancellationException) {
            if (policy.checkNetwork && !ConfigManager.networkObserver.isConnected()) {
                NetworkError(request, java.io.IOException("Timeout reached! No internet!"))
            } else {
                HttpError(500, request, "Timeout!")
            }
        }
    }
}
