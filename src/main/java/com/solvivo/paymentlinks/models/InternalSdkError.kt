/*
 * Pairs an SdkError, exposed as type, with an optional message and cause; toString prints all
 * three.
 */
package com.solvivo.paymentlinks.models

import com.solvivo.paymentlinks.constants.SdkError

/**
 * An [SdkError] with the detail of what caused it.
 */
class InternalSdkError(error: SdkError, val message: String? = null, val cause: Throwable? = null) {
    val type: SdkError = error

    override fun toString(): String = "InternalSdkError(type=$type, message=$message, cause=$cause)"
}
