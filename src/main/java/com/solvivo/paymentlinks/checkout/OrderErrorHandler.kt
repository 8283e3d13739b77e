/*
 * Routes a failed cancel-session request to the controller's cancel-session failure path, passing
 * the error together with the order it is bound to.
 */
package com.solvivo.paymentlinks.checkout

import com.solvivo.paymentlinks.models.InternalSdkError
import com.solvivo.paymentlinks.models.OrderResponseModel

internal class OrderErrorHandler(
  private val controller: CheckoutController,
  private val orderModel: OrderResponseModel
) : (InternalSdkError) -> Unit {

  override fun invoke(error: InternalSdkError) {
    controller.handleCancelSessionFail(sdkError = error, orderModel = orderModel)
  }
}
