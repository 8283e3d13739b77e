/*
 * Handles a successful cancel-session response for one order. When the server confirms the order
 * was cancelled, it reports a canceled checkout with the given BrowserClosed error and closes
 * checkout. Any other response goes to the controller's cancel-session failure path.
 */
package com.solvivo.paymentlinks.checkout

import com.solvivo.paymentlinks.Logger
import com.solvivo.paymentlinks.constants.LogEvent
import com.solvivo.paymentlinks.constants.SdkAnalyticsEvent
import com.solvivo.paymentlinks.constants.SdkError
import com.solvivo.paymentlinks.models.OrderResponseModel
import com.solvivo.paymentlinks.network.data.dto.response.CancelSessionResponseDTO

internal class CancelSessionHandler (
  private val controller: CheckoutController,
  private val orderModel: OrderResponseModel,
  private val browserClosed: SdkError.BrowserClosed
) : (CancelSessionResponseDTO) -> Unit {

  override fun invoke(responseDTO: CancelSessionResponseDTO) {
    Logger.log(
      message = responseDTO.toString(),
      tag = "CheckoutController.onCancelSessionSuccess"
    )
    // isOrderCancelled is nullable, and only an explicit true counts, so null and false both fall
    // through to the failure calls.
    if (responseDTO.isOrderCancelled == true) {
      controller.handleCheckoutError(
        logEvent = LogEvent.LogOrderValidationCallbackFailStatus(
          errorMessage = browserClosed.message
        ),
        analyticsEvent = SdkAnalyticsEvent.EventPaymentStatus(
          purchaseId = controller.currentPurchaseId,
          paymentStatus = SdkAnalyticsEvent.PaymentStatus.CANCELED
        ),
        sdkError = browserClosed,
        orderModel = orderModel,
        doCloseCheckout = true,
        isCanceled = true
      )
    } else if (responseDTO.message.isNullOrBlank()) {
      // Blank and non-blank messages lead to the same call, and both pass no SdkError.
      controller.handleCancelSessionFail(sdkError = null, orderModel = orderModel)
    } else {
      controller.handleCancelSessionFail(sdkError = null, orderModel = orderModel)
    }
  }
}
