/*
 * Fetches the boot configuration. The given request runs through ExecuteWithIo on the IO
 * dispatcher, and the shared client parses the result into a BootResponseDTO. Any IOException is
 * returned as a NetworkError. A 403 or 404 HttpError triggers exactly one GET to
 * buildConfigUrl(false), whose parsed result or failure is returned as is. Any other outcome of
 * the first request is returned directly, and no timeout wraps either call.
 */
package com.solvivo.paymentlinks.repository

import com.solvivo.paymentlinks.Logger
import com.solvivo.paymentlinks.callbacks.ExecuteWithIo
import com.solvivo.paymentlinks.http.HttpError
import com.solvivo.paymentlinks.http.HttpRequest
import com.solvivo.paymentlinks.http.HttpResponse
import com.solvivo.paymentlinks.http.NetworkError
import com.solvivo.paymentlinks.network.data.dto.response.BootResponseDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("FunctionName")
internal class GetBootCall : suspend (HttpRequest) -> HttpResponse {
    override suspend operator fun invoke(request: HttpRequest): HttpResponse {
        Logger.log(
            tag = "PaymentLinksRepoImpl.getBoot",
            message = "Fetching boot from CDN."
        )

        val requestExecutor = PaymentLinksRepoImpl.client.value
        Logger.log(
            tag = "DefaultHttpExecutor.execute",
            message = "Executing request: $request"
        )
        val responseAdapter = BootResponseDTO.serializer()

        val primaryResult = try {
            // Blocking I/O moves to Dispatchers.IO, while parsing then runs back on the caller's
            // context.
            val response = withContext(Dispatchers.IO) { ExecuteWithIo(request, requestExecutor)() }
            requestExecutor.parseResponse(response, responseAdapter, request)
        } catch (e: java.io.IOException) {
                NetworkError(request, e)
        }

        // Only an HttpError can lead on to the fallback; any other result returns here.
        if (primaryResult !is HttpError) {
            return primaryResult
        }

        // On 404/403, retry once against the alternate boot URL
        if (primaryResult.code == 404 || primaryResult.code == 403) {
            Logger.log(
                tag = "PaymentLinksRepoImpl.getBoot",
                message = "Publisher boot not found"
            )
            // There is no further fallback, so a failure of this second request is the final
            // result.
            val fallbackExecutor = PaymentLinksRepoImpl.client.value
            val fallbackRequest = HttpRequest(
                method = "GET",
                url = PaymentLinksRepoImpl.buildConfigUrl(false),
            )
            Logger.log(
                tag = "DefaultHttpExecutor.execute",
                message = "Executing request: $fallbackRequest"
            )

            return try {
                val fallbackResponse = withContext(Dispatchers.IO) { ExecuteWithIo(fallbackRequest, fallbackExecutor)() }
                fallbackExecutor.parseResponse(fallbackResponse, responseAdapter, fallbackRequest)
            } catch (e: java.io.IOException) {
                    NetworkError(fallbackRequest, e)
            }
        }

        return primaryResult
    }
}
