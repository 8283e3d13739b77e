/*
 * Takes results from a checkout plugin's deep link and maps them onto the shared
 * CheckoutController instance, doing nothing when that instance is absent. A null response closes
 * the session. Otherwise a blank session token or purchase id is filled in from the controller,
 * and the status string picks the success, cancel, fail or parse_error path. Success, cancel and
 * fail each send a checkout-closed analytics event before calling the controller. onError forwards
 * plugin-reported errors without an order model.
 */
package com.solvivo.paymentlinks.checkout

import com.solvivo.paymentlinks.Logger
import com.solvivo.paymentlinks.constants.LogEvent
import com.solvivo.paymentlinks.constants.SdkAnalyticsEvent
import com.solvivo.paymentlinks.constants.SdkError
import com.solvivo.paymentlinks.plugins.DeeplinkOrderResponse
import com.solvivo.paymentlinks.plugins.ICheckoutPlugin
import com.solvivo.paymentlinks.plugins.ICheckoutPluginCallback
import com.solvivo.paymentlinks.validation.AnalyticHandler

internal class CheckoutPluginCallbackImpl : ICheckoutPluginCallback {

  override fun onCheckoutPluginTaskFinished(
    plugin: ICheckoutPlugin,
    response: DeeplinkOrderResponse?
  ) {
    // Without a controller instance the result is dropped, and nothing is logged.
    val controller = CheckoutController.instance ?: return
    Logger.log(
      message = "onPluginTaskCompleted(): deeplink response - $response",
      tag = "CheckoutController.onPluginTaskCompleted"
    )

    if (response == null) {
      // A missing response closes with reason code 3, while parse_error below uses reason code 1.
      controller.closeCheckoutSession(reason = 3)
      return
    }

    Logger.log(
      message = "validateDeeplinkOrder(): $response",
      tag = "CheckoutController.validateDeeplinkOrder"
    )

    // Blank values from the deep link fall back to the controller's current session and purchase.
    val sessionToken = response.orderResponse.sessionToken.ifBlank { null } ?: controller.currentSession
    // For example, a deep link with a blank purchaseId takes controller.currentPurchaseId, and a
    // non-blank one is kept as it is.
    val purchaseId = response.orderResponse.purchaseId.ifBlank { null } ?: controller.currentPurchaseId

    // copy keeps every other field of the deep link order and replaces only these two, so every
    // branch below reports the resolved IDs.
    val responseModel = response.orderResponse.copy(sessionToken = sessionToken, purchaseId = purchaseId)
    // Statuses are matched exactly, so any other string, including a different letter case, falls
    // through with no action.
    when (response.status) {
      "success" -> {
        // The closed event is sent before handleCheckoutSuccess, so it is already recorded if that
        // call throws.
        AnalyticHandler.sendEvent(
          event = SdkAnalyticsEvent.EventCheckoutClosed(
            purchaseId = responseModel.purchaseId,
            reason = SdkAnalyticsEvent.CheckoutClosedReason.CLOSED_AUTOMATICALLY
          ),
          null
        )

        controller.handleCheckoutSuccess(orderModel = responseModel)
        Logger.log(LogEvent.LogCheckoutDeeplinkCallbackSuccess(orderResponse = responseModel))
      }
      "cancel" -> {
        AnalyticHandler.sendEvent(
          event = SdkAnalyticsEvent.EventCheckoutClosed(
            purchaseId = responseModel.purchaseId,
            reason = SdkAnalyticsEvent.CheckoutClosedReason.CANCELED_VIA_AC_UI
          ),
          null
        )

        val sdkError = SdkError.ChargeCanceled
        // The cancel path passes doCloseCheckout false and isCanceled true, while the fail path
        // below leaves isCanceled at its default.
        controller.handleCheckoutError(
          logEvent = LogEvent.LogCheckoutDeeplinkCallbackFail(errorMessage = sdkError.message),
          analyticsEvent = SdkAnalyticsEvent.EventPaymentStatus(
            purchaseId = responseModel.purchaseId,
            paymentStatus = SdkAnalyticsEvent.PaymentStatus.CANCELED
          ),
          sdkError = sdkError,
          orderModel = responseModel,
          doCloseCheckout = false,
          isCanceled = true
        )
      }
      "fail" -> {
        AnalyticHandler.sendEvent(
          event = SdkAnalyticsEvent.EventCheckoutClosed(
            purchaseId = responseModel.purchaseId,
            reason = SdkAnalyticsEvent.CheckoutClosedReason.CLOSED_AUTOMATICALLY
          ),
          null
        )

        val sdkError = SdkError.ChargeFailed
        controller.handleCheckoutError(
          logEvent = LogEvent.LogCheckoutDeeplinkCallbackFail(errorMessage = sdkError.message),
          analyticsEvent = SdkAnalyticsEvent.EventPaymentStatus(
            purchaseId = responseModel.purchaseId,
            paymentStatus = SdkAnalyticsEvent.PaymentStatus.FAILED
          ),
          sdkError = sdkError,
          orderModel = responseModel,
          doCloseCheckout = false
        )
      }
      "parse_error" -> {
        // parse_error sends no analytics event and reports no error to the controller; it only
        // closes the session.
        controller.closeCheckoutSession(reason = 1)
      }
    }
  }

  override fun onError(
    logEvent: LogEvent,
    event: SdkAnalyticsEvent,
    sdkError: SdkError,
    doCloseCheckout: Boolean
  ) {
    val controller = CheckoutController.instance ?: return
    // orderModel is null because this path carries no order, and isCanceled keeps its default.
    controller.handleCheckoutError(
      logEvent = logEvent,
      analyticsEvent = event,
      sdkError = sdkError,
      orderModel = null,
      doCloseCheckout = doCloseCheckout
    )
  }
}
