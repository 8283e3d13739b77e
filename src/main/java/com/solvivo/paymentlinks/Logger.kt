/*
 * Writes SDK log events to logcat in debug sessions and, when an event passes the severity level
 * set in ConfigManager.bootLogModel, sends it to the server in the background through
 * LogSendLambda. The onLog* callbacks receive the outcome of each send and pass it back into log
 * with only a tag and message. Because they carry no logEvent, they neither print nor send
 * anything.
 */
package com.solvivo.paymentlinks

import android.util.Log
import com.solvivo.paymentlinks.checkout.LogSendLambda
import com.solvivo.paymentlinks.config.ConfigManager
import com.solvivo.paymentlinks.constants.LogEvent
import com.solvivo.paymentlinks.constants.SdkError
import com.solvivo.paymentlinks.http.LoadingState
import com.solvivo.paymentlinks.models.InternalSdkError
import com.solvivo.paymentlinks.network.data.dto.request.LogEventRequestDTO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object Logger {
    /**
     * SupervisorJob keeps one failed send from cancelling the other sends launched in this scope.
     */
    val logScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // An event is sent only when its severity is within the configured level.
    fun isLoggable(event: LogEvent?): Boolean {
        if (event == null) return false
        // Events without extMessage are never sent, whatever their severity.
        if (event.extMessage.isNullOrBlank()) return false

        // A higher configured level lets more events through. For example, "warning" maps to 3, so
        // severities 1 to 3 are sent and 4 is not. A missing or unknown level maps to 0, so only
        // events with severity 0 or lower pass.
        return event.severity <= when (ConfigManager.bootLogModel?.severity) {
            "fatal" -> 1
            "error" -> 2
            "warning" -> 3
            "info" -> 4
            "none" -> 0
            else -> 0
        }
    }

    fun log(logEvent: LogEvent? = null, tag: String? = null, message: String? = null, sdkError: SdkError? = null, error: Throwable? = null) {
        try {
            // Logcat output depends only on the debug flag and a non-blank dev message, not on the
            // configured level.
            if (logEvent?.getDevMessage().isNullOrBlank().not() && ConfigManager.sessionInfoModel.isDebugEnabled) {
                val msg = logEvent!!.getDevMessage()!!

                // Severities 1 and 2 go to error, 3 to warning, 0 and 4 to info, and any other
                // value to debug.
                when (logEvent.severity) {
                    2, 1 -> Log.e("AC_Logger", msg)

                    4, 0 -> Log.i("AC_Logger", msg)

                    3 -> Log.w("AC_Logger", msg)

                    else -> Log.d("AC_Logger", msg)
                }
            }

            // A null event stops here, after the logcat step.
            if (!isLoggable(logEvent)) return

            val requestModel = LogEventRequestDTO(
                logEvent = logEvent,
                errorCode = sdkError?.code,
                traceId = ConfigManager.sessionInfoModel.traceId
            )

            // Fire-and-forget: log returns before the send starts, and a failure inside the
            // coroutine is not caught by the surrounding try.
            logScope.launch {
                sendLog(requestModel)
            }
        } catch (e: Exception) {
            // Failures while logging are ignored.
        }
    }

    internal suspend fun sendLog(dto: LogEventRequestDTO) {
        withContext(Dispatchers.IO) {
            // send() collects in Logger.logScope rather than this context, so withContext returns
            // without waiting for the request.
            LogSendLambda(dto).send()
        }
    }

    internal fun onLogLoad(state: LoadingState) {
        log(tag = "AC_Logger.onLogLoad", message = "Sending log to [logUrl: ${ConfigManager.bootLogModel?.logUrl}]")
    }

    internal fun onLogSuccess(unit: Unit) {
        log(tag = "AC_Logger.onLogSuccess", message = "Log sent successfully.")
    }

    internal fun onLogFail(error: InternalSdkError) {
        log(tag = "AC_Logger.onLogFail", message = "Failed to send log: $error")
    }
}
