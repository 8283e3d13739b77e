/*
 * Sends one analytics request through the shared client under a timeout taken from the
 * order-validation settings. Each call rebuilds the request policy from the boot response and runs
 * the client with Unit as the response type. A timeout becomes a NetworkError when network
 * checking is on and the device is offline, and an HTTP 500 error otherwise.
 */
package com.solvivo.paymentlinks.repository

import com.solvivo.paymentlinks.Logger
import com.solvivo.paymentlinks.config.ConfigManager
import com.solvivo.paymentlinks.http.HttpError
import com.solvivo.paymentlinks.http.HttpRequest
import com.solvivo.paymentlinks.http.HttpResponse
import com.solvivo.paymentlinks.http.NetworkError
import com.solvivo.paymentlinks.usecase.UseCaseData
import java.io.IOException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.builtins.serializer

/**
 * The event appears only in the log line; the request to send arrives as the invoke argument.
 */
internal class PostAnalyticsCall(
    private val event: UseCaseData,
) : suspend (HttpRequest) -> HttpResponse {
    override suspend operator fun invoke(request: HttpRequest): HttpResponse {
        Logger.log(tag = "PaymentLinksRepoImpl.postAnalyticsEvent", message = "Posting analytics: $event")
        val client = PaymentLinksRepoImpl.client.value
        val requestPolicy = PaymentLinksRepoImpl.createRequestPolicy(PaymentLinksRepoImpl.getOrderValidation())
        Logger.log(tag = "DefaultHttpExecutor.execute", message = "Executing request: $request. policy: $requestPolicy")
        return try {
            // policy.timeout is read as milliseconds, so 3000 gives a three-second limit;
            // exceptions other than the timeout reach the caller unchanged.
            withTimeout(requestPolicy.timeout.toDuration(DurationUnit.MILLISECONDS)) {
                client.execute(request, requestPolicy, Unit.serializer())
            }
        } catch (e: TimeoutCancellationException) {
            // A timeout without connectivity is reported as a network error
            if (requestPolicy.checkNetwork && !ConfigManager.networkObserver.isConnected()) {
                NetworkError(request, IOException("Timeout reached! No internet!"))
            } else {
                HttpError(500, request, "Timeout!")
            }
        }
    }
}
