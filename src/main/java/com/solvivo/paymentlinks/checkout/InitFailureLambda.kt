/*
 * Adapts an ICheckoutPurchase to a plain (SdkError) -> Unit, forwarding every error to
 * onInitializeFailed.
 */
package com.solvivo.paymentlinks.checkout

import com.solvivo.paymentlinks.constants.SdkError
import com.solvivo.paymentlinks.interfaces.ICheckoutPurchase

class InitFailureLambda(private val callback: ICheckoutPurchase) : (SdkError) -> Unit {
    override fun invoke(error: SdkError) {
        callback.onInitializeFailed(error)
    }
}
