package com.solvivo.paymentlinks.checkout

import android.os.Binder
import com.solvivo.paymentlinks.CheckoutService

/**
 * Hands the running [CheckoutService] to the activity that binds it.
 */
internal class CheckoutBinder(val service: CheckoutService) : Binder()
