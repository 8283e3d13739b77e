/*
 * Boot use case that reports network failures and HTTP 403 or 404 as a boot configuration error,
 * and leaves every other failure to the base mapping.
 */
package com.solvivo.paymentlinks.usecase

import com.solvivo.paymentlinks.constants.SdkError
import com.solvivo.paymentlinks.http.HttpErrorFailure
import com.solvivo.paymentlinks.http.NetworkErrorFailure
import com.solvivo.paymentlinks.models.InternalSdkError

internal class BootUseCase : BaseUseCase(BootFlowFunction()) {

    override fun mapNetworkFailure(failure: NetworkErrorFailure): InternalSdkError {
        return InternalSdkError(
            error = SdkError.BootConfigurationFile,
            message = failure.message,
            cause = failure.cause
        )
    }

    override fun mapHttpFailure(failure: HttpErrorFailure): InternalSdkError {
        val message = failure.message.ifBlank { "HTTP ${failure.code}" }
        // Only 403 and 404 are special; e.g. a 401 goes to the base and becomes a token validation
        // error.
        return when (failure.code) {
            403, 404 -> InternalSdkError(
                error = SdkError.BootConfigurationFile,
                message = message
            )

            else -> super.mapHttpFailure(failure)
        }
    }
}
