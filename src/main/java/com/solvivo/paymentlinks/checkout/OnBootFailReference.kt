/*
 * Handles a failed boot by logging the error message, notifying the host through
 * onInitializeFailed, and logging that the callback ran. It then clears the shared started flag,
 * just as the success path does.
 */
package com.solvivo.paymentlinks.checkout

import com.solvivo.paymentlinks.Logger
import com.solvivo.paymentlinks.constants.LogEvent
import com.solvivo.paymentlinks.models.InternalSdkError

internal class OnBootFailReference(private val controller: CheckoutController) : (InternalSdkError) -> Unit {
  override fun invoke(errorModel: InternalSdkError) {
    Logger.log(LogEvent.LogBootResponseFail(errorMessage = errorModel.type.message))
    controller.checkoutCallback.onInitializeFailed(error = errorModel.type)
    Logger.log(LogEvent.LogBootCallbackFail(errorMessage = errorModel.type.message))
    CheckoutController.started.set(false)
  }
}
