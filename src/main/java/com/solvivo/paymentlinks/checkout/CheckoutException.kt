/*
 * An exception carrying a message and a NullPointerException as its cause.
 */
package com.solvivo.paymentlinks.checkout

internal class CheckoutException(message: String, throwable: NullPointerException) :
    Exception(message, throwable) {
}
