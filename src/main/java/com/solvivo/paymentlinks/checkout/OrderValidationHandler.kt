/*
 * Turns an order validation response into a checkout outcome on the controller. The DTO is wrapped
 * in an OrderResponseModel carrying the controller's current purchase id and session, and its
 * state string picks the branch. charge_succeed reports success, while charge_failed and
 * payment_canceled report errors and close checkout. Any other state starts a cancel-session
 * request, whose result is handled later by CancelSessionHandler or OrderErrorHandler. Every
 * branch resets controller.closeSent to false.
 */
package com.solvivo.paymentlinks.checkout

import com.solvivo.paymentlinks.Logger
import com.solvivo.paymentlinks.constants.LogEvent
import com.solvivo.paymentlinks.constants.SdkAnalyticsEvent
import com.solvivo.paymentlinks.constants.SdkError
import com.solvivo.paymentlinks.callbacks.EventHandlers
import com.solvivo.paymentlinks.models.OrderResponseModel
import com.solvivo.paymentlinks.network.data.dto.response.CancelSessionResponseDTO
import com.solvivo.paymentlinks.network.data.dto.response.OrderResponseDTO
import com.solvivo.paymentlinks.usecase.CancelSessionUseCase
import com.solvivo.paymentlinks.usecase.UseCaseData
import com.solvivo.paymentlinks.usecase.UseCaseResultFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class OrderValidationHandler(private val controller: CheckoutController) : (OrderResponseDTO) -> Unit {

  override fun invoke(responseDto: OrderResponseDTO) {
    Logger.log(logEvent = LogEvent.LogOrderValidationResponse(orderResponse = responseDto))
    // Purchase id and session come from the controller, not from the response, so they reflect the
    // session that is current when the response arrives.
    val responseModel = OrderResponseModel(
      orderResponseDTO = responseDto,
      purchaseId = controller.currentPurchaseId,
      sessionToken = controller.currentSession
    )
    when (responseDto.state) {
      "charge_succeed" -> {
        Logger.log(
          logEvent = LogEvent.LogOrderValidationChargeSucceed(
            purchaseId = responseModel.purchaseId,
            orderId = responseModel.orderId,
            session = responseModel.sessionToken
          )
        )
        controller.handleCheckoutSuccess(orderModel = responseModel)
        // The reset runs after handleCheckoutSuccess returns, so that call still sees the earlier
        // closeSent value.
        controller.closeSent = false
      }
      "charge_failed" -> {
        val sdkError = SdkError.ChargeFailed
        Logger.log(
          logEvent = LogEvent.LogOrderValidationChargeFail(
            purchaseId = responseModel.purchaseId,
            orderId = responseModel.orderId,
            session = responseModel.sessionToken
          ),
          sdkError = sdkError
        )
        controller.handleCheckoutError(
          logEvent = LogEvent.LogOrderValidationCallbackFailStatus(errorMessage = sdkError.message),
          analyticsEvent = SdkAnalyticsEvent.EventPaymentStatus(
            purchaseId = controller.currentPurchaseId,
            paymentStatus = SdkAnalyticsEvent.PaymentStatus.FAILED
          ),
          sdkError = sdkError,
          orderModel = responseModel,
          doCloseCheckout = true
        )
        controller.closeSent = false
      }
      "payment_canceled" -> {
        Logger.log(
          logEvent = LogEvent.LogOrderValidationChargeCancel(
            purchaseId = responseModel.purchaseId,
            orderId = responseModel.orderId,
            session = responseModel.sessionToken
          )
        )
        val sdkError = SdkError.ChargeCanceled
        // Unlike charge_failed, this branch passes isCanceled true with the ChargeCanceled error,
        // while the analytics status stays FAILED.
        controller.handleCheckoutError(
          logEvent = LogEvent.LogOrderValidationCallbackFailStatus(errorMessage = sdkError.message),
          analyticsEvent = SdkAnalyticsEvent.EventPaymentStatus(
            purchaseId = controller.currentPurchaseId,
            paymentStatus = SdkAnalyticsEvent.PaymentStatus.FAILED
          ),
          sdkError = sdkError,
          orderModel = responseModel,
          doCloseCheckout = true,
          isCanceled = true
        )
        controller.closeSent = false
      }
      else -> {
        // Any other state, including a missing or unexpected one, is logged with the cancel event
        // and handled by a network request to cancel the session.
        Logger.log(
          logEvent = LogEvent.LogOrderValidationChargeCancel(
            purchaseId = responseModel.purchaseId,
            orderId = responseModel.orderId,
            session = responseModel.sessionToken
          )
        )
        val sdkError = SdkError.BrowserClosed
        val sessionToken = responseModel.sessionToken ?: controller.currentSession
        Logger.log(
          message = "Cancelling session - $sessionToken.\n$responseModel",
          tag = "CheckoutController.cancelSession"
        )

        // Request the session cancellation and dispatch its result to the handlers.
        val useCase = CancelSessionUseCase()
        val requestFlow = useCase.networkRequestFlow(UseCaseData(sessionToken, null))
        val resultFlow = UseCaseResultFlow(requestFlow, useCase)
        val handlers = EventHandlers<CancelSessionResponseDTO>(resultFlow)
        // BrowserClosed is handed over, so a confirmed cancellation is reported with that error
        // and the canceled status.
        handlers.onSuccess = CancelSessionHandler(
          controller = controller,
          orderModel = responseModel,
          browserClosed = sdkError
        )
        // Request errors reach handleCancelSessionFail with the error itself, whereas
        // CancelSessionHandler's non-cancelled cases pass null.
        handlers.onError = OrderErrorHandler(controller = controller, orderModel = responseModel)
        // launchIn returns at once, and the handlers run later in controller.scope, so closeSent
        // below is reset before the cancel result arrives.
        resultFlow.onEach { result -> handlers.handle(result) }.launchIn(controller.scope)
        controller.closeSent = false
      }
    }
  }
}
