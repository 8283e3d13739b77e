/*
 * Callback contract for a checkout: two methods report the initialization outcome, and three
 * report a purchase ending in success, failure or cancellation.
 */
package com.solvivo.paymentlinks.interfaces

import com.solvivo.paymentlinks.constants.SdkError
import com.solvivo.paymentlinks.models.OrderResponseModel

interface ICheckoutPurchase {
    fun onInitialized()
    fun onInitializeFailed(error: SdkError)
    fun onPurchaseSuccess(order: OrderResponseModel)
    fun onPurchaseFailed(error: SdkError, order: OrderResponseModel?)
    fun onPurchaseCanceled(error: SdkError?, order: OrderResponseModel?)
}
