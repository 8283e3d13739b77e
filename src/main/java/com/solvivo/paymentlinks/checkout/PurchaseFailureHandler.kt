/*
 * Forwards each SdkError to the bridge callback's onPurchaseFailed, with null as the second
 * argument.
 */
package com.solvivo.paymentlinks.checkout

import com.solvivo.paymentlinks.BridgeAPI
import com.solvivo.paymentlinks.constants.SdkError

internal class PurchaseFailureHandler(
    private val bridge: BridgeAPI
) : (SdkError) -> Unit {

    override fun invoke(error: SdkError) {
        bridge.callback.onPurchaseFailed(error, null)
    }
}
