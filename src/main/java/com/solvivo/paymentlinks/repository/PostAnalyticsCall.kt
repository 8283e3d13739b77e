package com.solvivo.paymentlinks.repository

import com.solvivo.paymentlinks.Logger
import com.solvivo.paymentlinks.config.ConfigManager
import com.solvivo.paymentlinks.d.HttpError
import com.solvivo.paymentlinks.d.HttpRequest
import com.solvivo.paymentlinks.d.HttpResponse
import com.solvivo.paymentlinks.d.NetworkError
import com.solvivo.paymentlinks.usecase.UseCaseData
import java.io.IOException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.internal.UnitSerializer

class PostAnalyticsCall(
    private val event: UseCaseData,
) {
    suspend operator fun invoke(request: HttpRequest): HttpResponse {
        Logger.log(tag = "PaymentLinksRepoImpl.postAnalyticsEvent", message = "Posting analytics: $event")
        val client = PaymentLinksRepoImpl.client.value
        val requestPolicy = PaymentLinksRepoImpl.createRequestPolicy(PaymentLinksRepoImpl.getOrderValidation2())
        Logger.log(tag = "DefaultHttpExecutor.execute", message = "Executing request: $request. policy: $requestPolicy")
        return try {
            withTimeout(requestPolicy.orderValidationTimeout.toDuration(DurationUnit.MILLISECONDS)) {
                client.execute(request, requestPolicy, UnitSerializer)
            }
        } catch (e: TimeoutCancellationException) {
            // A timeout without connectivity is reported as a network error
            if (requestPolicy.checkConnectionOnTimeout && !ConfigManager.connectivityChecker.isOnline()) {
                NetworkError(request, IOException("Timeout reached! No internet!"))
            } else {
                HttpError(500, request, "Timeout!")
            }
        }
    }
}
