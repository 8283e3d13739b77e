/*
 * Order validation use case that fetches the order through RequestInputMapper and turns failures
 * into validation errors. Server failures become an order timeout. HTTP 400, 401, 403 and 404
 * become customer, project, environment and missing-purchase errors, with values taken from the
 * request URL. Other codes go to the base mapping.
 */
package com.solvivo.paymentlinks.usecase

import com.solvivo.paymentlinks.constants.SdkError
import com.solvivo.paymentlinks.http.HttpErrorFailure
import com.solvivo.paymentlinks.http.ServerErrorFailure
import com.solvivo.paymentlinks.models.InternalSdkError
import java.net.URI

internal class OrderValidationUseCase : BaseUseCase(RequestInputMapper()) {

    override fun mapServerFailure(failure: ServerErrorFailure): InternalSdkError {
        return InternalSdkError(
            SdkError.ValidationOrderTimeout,
            failure.message
        )
    }

    override fun mapHttpFailure(failure: HttpErrorFailure): InternalSdkError {
        val message = failure.message.ifBlank { "HTTP ${failure.code}" }
        return when (failure.code) {
            400 -> {
                // The player id is the path segment that follows "player/".
                val path = URI(failure.request.fullUrl()).path
                // E.g. the path /v1/player/p42/purchase/o7 gives p42.
                val playerId = path.substringAfter("player/").substringBefore("/")
                InternalSdkError(
                    SdkError.CustomerValidationFailed(playerId)
                )
            }

            // Like the 400 case, this error carries no message.
            401 -> InternalSdkError(SdkError.ProjectValidationFailed)

            403 -> {
                // The environment is told apart by the request host.
                val uri = URI(failure.request.url)
                // The host comes from url, not fullUrl(). Markers are checked in order, so a host
                // such as pay-stg.host gives staging, and a host with neither marker gives
                // production.
                val env = when {
                    uri.host.contains("-stg") -> "staging"
                    uri.host.contains("-sandbox") -> "sandbox"
                    else -> "production"
                }
                InternalSdkError(
                    SdkError.ValidateOrderEnvFailed(env),
                    message
                )
            }

            404 -> {
                // The order id is the path segment that follows "purchase/".
                val path = URI(failure.request.fullUrl()).path
                // E.g. the path /purchase/o7/status gives o7.
                val orderId = path.substringAfter("purchase/").substringBefore("/")
                InternalSdkError(
                    SdkError.PurchaseNotFound(orderId),
                    message
                )
            }

            else -> super.mapHttpFailure(failure)
        }
    }
}
