/*
 * Holds a use case's request function and turns each request failure into an SDK error.
 * mapFailureToError picks a branch by failure kind. It hands server, HTTP and network failures to
 * open methods that subclasses override, while unknown-host and unknown failures are mapped only
 * here. A parameterless request function is wrapped, so every use case exposes the same
 * (UseCaseData) -> Flow shape.
 */
package com.solvivo.paymentlinks.usecase

import com.solvivo.paymentlinks.config.ConfigManager
import com.solvivo.paymentlinks.constants.SdkError
import com.solvivo.paymentlinks.http.HttpErrorFailure
import com.solvivo.paymentlinks.http.NetworkErrorFailure
import com.solvivo.paymentlinks.http.RequestFailure
import com.solvivo.paymentlinks.http.ServerErrorFailure
import com.solvivo.paymentlinks.http.UnknownErrorFailure
import com.solvivo.paymentlinks.http.UnknownHostFailure
import com.solvivo.paymentlinks.models.InternalSdkError
import kotlinx.coroutines.flow.Flow
import java.net.UnknownHostException

internal abstract class BaseUseCase(
    val networkRequestFlow: (UseCaseData) -> Flow<Any>
) {
    /**
     * Used by use cases whose request takes no input, such as BootUseCase; the adapter drops the
     * data.
     */
    constructor(noArgFlow: () -> Flow<Any>) : this(
        networkRequestFlow = NoArgFlowAdapter(noArgFlow)
    )

    open fun mapFailureToError(failure: RequestFailure): InternalSdkError {
        // With no else branch, this when compiles only because these five kinds cover every
        // RequestFailure.
        return when (failure) {
            is ServerErrorFailure -> mapServerFailure(failure)
            is HttpErrorFailure -> mapHttpFailure(failure)
            is NetworkErrorFailure -> mapNetworkFailure(failure)
            is UnknownHostFailure -> {
                // An unresolvable host while the device is online means the service itself is unreachable.
                val error = if (failure.exception is UnknownHostException && ConfigManager.networkObserver.isConnected()) {
                    SdkError.ServiceUnavailable
                } else {
                    SdkError.NoInternetConnection
                }
                // Falls back to a fixed message when the exception has none.
                InternalSdkError(
                    error = error,
                    message = failure.exception.message ?: "No internet connection",
                    cause = failure.exception
                )
            }
            is UnknownErrorFailure -> InternalSdkError(
                error = SdkError.UnknownError,
                message = failure.message,
                cause = failure.cause
            )
        }
    }

    open fun mapNetworkFailure(failure: NetworkErrorFailure): InternalSdkError {
        return InternalSdkError(
            error = SdkError.GeneralServerError,
            message = failure.message,
            cause = failure.cause
        )
    }

    open fun mapServerFailure(failure: ServerErrorFailure): InternalSdkError {
        return InternalSdkError(
            error = SdkError.ServerError,
            message = failure.message
        )
    }

    open fun mapHttpFailure(failure: HttpErrorFailure): InternalSdkError {
        // A blank message becomes the code, e.g. a 502 with an empty message gives "HTTP 502".
        val message = failure.message.ifBlank { "HTTP ${failure.code}" }
        return when {
            // Checked before the 400..499 range, so 401 and 403 become token errors carrying the
            // X-Checkout-Token request header, or "Not Found" when that header is absent.
            failure.code in listOf(401, 403) -> {
                InternalSdkError(
                    error = SdkError.TokenValidationError(
                        failure.request.headers["X-Checkout-Token"] ?: "Not Found"
                    ),
                    message = message
                )
            }

            failure.code in 400..499 -> {
                InternalSdkError(SdkError.GeneralServerError, message)
            }

            failure.code in 500..599 -> {
                InternalSdkError(SdkError.GeneralServerError, message)
            }

            else -> {
                // Codes outside 400..599, e.g. 302, land here with a prefixed message.
                InternalSdkError(
                    SdkError.GeneralServerError,
                    "Undefined HTTP Error - $message"
                )
            }
        }
    }
}
