/*
 * Helpers for analytics sends. EventIdGenerator gives a new random UUID string on each call. The
 * two loggers are callbacks that log a send's success, or its failure with the error's text, each
 * under its own tag.
 */
package com.solvivo.paymentlinks.validation

import com.solvivo.paymentlinks.Logger
import com.solvivo.paymentlinks.models.InternalSdkError
import java.util.UUID

internal object EventIdGenerator {
    fun generate(): String = UUID.randomUUID().toString()
}

internal val SuccessEventLogger: (Unit) -> Unit = {
    Logger.log(tag = "AnalyticHandler.onSuccess", message = "Event sent.")
}

internal val ErrorEventLogger: (InternalSdkError) -> Unit = { error ->
    Logger.log(tag = "AnalyticHandler.onError", message = "Failed to send event: $error")
}
