/*
 * Handles a failed order-validation call for one confirm-order request. It is invoked as a
 * function taking the SDK error, so it can be passed wherever an error callback is expected. It
 * picks a log event from the error type and deeplink flag and logs it. Then it hands the error to
 * the checkout controller, with the close-checkout flag set and a failed payment status, and
 * finally resets the controller's closeSent flag.
 */
package com.solvivo.paymentlinks.checkout

import com.solvivo.paymentlinks.Logger
import com.solvivo.paymentlinks.constants.LogEvent
import com.solvivo.paymentlinks.constants.SdkAnalyticsEvent
import com.solvivo.paymentlinks.constants.SdkError
import com.solvivo.paymentlinks.models.InternalSdkError
import com.solvivo.paymentlinks.models.OrderResponseModel
import com.solvivo.paymentlinks.network.data.dto.request.ConfirmOrderRequestDTO
import com.solvivo.paymentlinks.network.data.dto.response.OrderResponseDTO

/**
 * fromDeeplink matters only for errors that are neither a timeout nor a not-found.
 */
internal class OrderValidationCallback(
    private val controller: CheckoutController,
    private val request: ConfirmOrderRequestDTO,
    private val fromDeeplink: Boolean
) : (InternalSdkError) -> Unit {

    override fun invoke(error: InternalSdkError) {
        // The logged purchase ID comes from the request, while the controller call below uses
        // controller.currentPurchaseId instead.
        val purchaseId = request.purchaseId
        val currentSession = controller.currentSession

        // Timeout and not-found each get their own event; any other error type falls through to a
        // message-based event.
        val errorLogEvent = when (error.type) {
            is SdkError.ValidationOrderTimeout -> {
                LogEvent.LogOrderValidationResponseTimeout(
                    purchaseId = purchaseId,
                    orderId = "",
                    session = currentSession
                )
            }

            is SdkError.PurchaseNotFound -> {
                LogEvent.LogOrderValidationResponseNotFound(purchaseId = purchaseId)
            }

            else -> {
                if (fromDeeplink)
                    LogEvent.LogCheckoutDeeplinkCallbackError(errorMessage = error.type.message)
                else
                    LogEvent.LogOrderValidationResponseFail(errorMessage = error.type.message)
            }
        }

        Logger.log(errorLogEvent, sdkError = error.type)
        // Only PurchaseNotFound marks the purchase as failed; every other error is reported as
        // canceled. The order response is built from an empty DTO plus the
        // controller's current purchase ID and session.
        controller.handleCheckoutError(
            logEvent = LogEvent.LogOrderValidationCallbackFailError(errorMessage = error.type.message),
            analyticsEvent = SdkAnalyticsEvent.EventPaymentStatus(
                purchaseId = controller.currentPurchaseId,
                paymentStatus = SdkAnalyticsEvent.PaymentStatus.FAILED
            ),
            sdkError = error.type,
            orderModel = OrderResponseModel(
                orderResponseDTO = OrderResponseDTO(),
                purchaseId = controller.currentPurchaseId,
                sessionToken = controller.currentSession
            ),
            doCloseCheckout = true,
            isCanceled = error.type !is SdkError.PurchaseNotFound
        )
        // This runs after handleCheckoutError, so closeSent is false once this method returns,
        // even if that call set it.
        controller.closeSent = false
    }
}
