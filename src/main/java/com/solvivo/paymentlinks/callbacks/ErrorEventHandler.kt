/*
 * A catch-all error callback that only writes the error's string form to the Logger, including
 * "null".
 */
package com.solvivo.paymentlinks.callbacks

import com.solvivo.paymentlinks.Logger

/**
 * Default error handler: the error is only logged.
 */
object ErrorEventHandler : (Any?) -> Unit {
    override fun invoke(error: Any?) {
        Logger.log(tag = "EventHandlers.onError", message = "$error")
    }
}
