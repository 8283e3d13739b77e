/*
 * Defines the serializable body of one log entry; the internal constructor derives message,
 * severity and data from a LogEvent.
 */
package com.solvivo.paymentlinks.network.data.dto.request

import com.solvivo.paymentlinks.constants.LogEvent
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The body sent to the log URL for one [LogEvent].
 */
@Serializable
class LogEventRequestDTO(
    val message: String?,
    val severity: Int,
    val data: Map<String, JsonElement>,
    val errorCode: Int?,
    val traceId: String,
) {
    /**
     * With a null LogEvent the message is null, severity 0 and data empty; otherwise null entries
     * are dropped before the map is built, and a repeated key keeps its last value.
     */
    internal constructor(logEvent: LogEvent?, errorCode: Int?, traceId: String) : this(
        message = logEvent?.extMessage,
        severity = logEvent?.severity ?: 0,
        data = logEvent?.data?.filterNotNull()?.toMap().orEmpty(),
        errorCode = errorCode,
        traceId = traceId,
    )
}
