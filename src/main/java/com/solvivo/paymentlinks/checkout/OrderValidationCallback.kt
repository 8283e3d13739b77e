package com.solvivo.paymentlinks.checkout

import com.solvivo.paymentlinks.Logger
import com.solvivo.paymentlinks.constants.LogEvent
import com.solvivo.paymentlinks.constants.SdkAnalyticsEvent
import com.solvivo.paymentlinks.constants.SdkError
import com.solvivo.paymentlinks.models.InternalSdkError
import com.solvivo.paymentlinks.models.OrderResponseModel
import com.solvivo.paymentlinks.network.data.dto.request.ConfirmOrderRequestDTO
import com.solvivo.paymentlinks.network.data.dto.response.OrderResponseDTO

internal class OrderValidationCallback(
    private val handler: CheckoutController,
    private val request: ConfirmOrderRequestDTO,
    private val fromDeeplink: Boolean
) : (InternalSdkError) -> Unit {

    override fun invoke(it: InternalSdkError) {
        // Log events take the purchase ID from the request, while the analytics event and the
        // order response use the controller's currentPurchaseId.
        val purchaseId = request.purchaseId
        val currentSession = handler.currentSession

        // Timeout and not-found errors get their own events; any other error is logged as a
        // deeplink callback error when fromDeeplink is set, otherwise as a validation failure.
        val errorLogEvent = when (it.type) {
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
                    LogEvent.LogCheckoutDeeplinkCallbackError(errorMessage = it.type.message)
                else
                    LogEvent.LogOrderValidationResponseFail(errorMessage = it.type.message)
            }
        }

        Logger.log(errorLogEvent, sdkError = it.type)
        // Only PurchaseNotFound marks the purchase as failed; every other error is reported with
        // isPurchaseFailed false. The order response is built from an empty DTO plus the
        // controller's current purchase ID and session.
        handler.handleCheckoutError(
            logEvent = LogEvent.LogOrderValidationCallbackFailError(errorMessage = it.type.message),
            analyticsEvent = SdkAnalyticsEvent.EventPaymentStatus(
                purchaseId = handler.currentPurchaseId,
                paymentStatus = SdkAnalyticsEvent.PaymentStatus.FAILED
            ),
            sdkError = it.type,
            orderModel = OrderResponseModel(
                orderResponseDTO = OrderResponseDTO(),
                purchaseId = handler.currentPurchaseId,
                sessionToken = handler.currentSession
            ),
            doCloseCheckout = true,
            isCanceled = it.type !is SdkError.PurchaseNotFound
        )
        // Reset only after the error has been passed to handleCheckoutError.
        handler.closeSent = false
    }
}
