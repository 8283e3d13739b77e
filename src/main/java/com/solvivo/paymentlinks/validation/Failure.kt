/*
 * Failed config-validation result that carries the SDK error and the log event describing it.
 */
package com.solvivo.paymentlinks.validation

import com.solvivo.paymentlinks.constants.LogEvent
import com.solvivo.paymentlinks.models.InternalSdkError

internal data class Failure(
    val error: InternalSdkError,
    val logEvent: LogEvent
) : ConfigResult()
