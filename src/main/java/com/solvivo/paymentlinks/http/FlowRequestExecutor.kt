/*
 * Wraps one request in a cold flow that emits a loading state and then exactly one outcome, with
 * the mapper running on the IO dispatcher. HTTP errors are split into server failures for 5xx and
 * other HTTP failures, and network errors into unknown-host failures and other I/O failures.
 */
package com.solvivo.paymentlinks.http

import java.net.UnknownHostException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

internal object FlowRequestExecutor {
    /**
     * Emits [LoadingState] with the request, then the mapped response as [PaymentSuccessEvent] or
     * a [FailureState] holding a [RequestFailure].
     */
    fun execute(request: HttpRequest, responseMapper: suspend (HttpRequest) -> HttpResponse): Flow<Any> = flow {
        emit(LoadingState(request))
        val event = try {
            when (val response = responseMapper(request)) {
                is HttpSuccess -> PaymentSuccessEvent(response.body)
                is HttpError -> FailureState(
                    if (response.code in 500..599) ServerErrorFailure(response.code, response.request, response.message)
                    else HttpErrorFailure(response.code, response.request, response.message)
                )
                is NetworkError -> FailureState(
                    if (response.exception is UnknownHostException) UnknownHostFailure(response.exception)
                    else NetworkErrorFailure(response.exception.message ?: "Network error", response.exception)
                )
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so a cancelled collector stops the flow instead of
            // receiving an UnknownErrorFailure.
            throw e
        } catch (e: Exception) {
            // Any other exception from the mapper, such as a decoding error, becomes an
            // UnknownErrorFailure; it uses the exception's message, or its toString when the
            // message is null.
            FailureState(UnknownErrorFailure(e.message ?: e.toString(), e))
        }
        emit(event)
    }.flowOn(Dispatchers.IO)
}
