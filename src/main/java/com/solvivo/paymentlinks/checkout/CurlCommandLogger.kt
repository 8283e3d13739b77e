/*
 * Renders an HttpRequest as a multi-line curl command and logs it as an order validation request
 * event; this singleton function object keeps no state.
 */
package com.solvivo.paymentlinks.checkout

import com.solvivo.paymentlinks.Logger
import com.solvivo.paymentlinks.constants.LogEvent
import com.solvivo.paymentlinks.http.HttpRequest

internal object CurlCommandLogger : (HttpRequest) -> Unit {
  override fun invoke(request: HttpRequest) {
    val log = StringBuilder().apply {
      append("curl -X ${request.method}")
      append(" '${request.url}'")
      request.headers.forEach { entry ->
        append(" \\\n  -H '${entry.key}: ${entry.value}'")
      }
      // A request without a body gets no -d flag, and each header adds one line with the -H flag.
      request.body?.let { body ->
        append(" \\\n  -d '$body'")
      }
    }.toString()
    Logger.log(LogEvent.LogOrderValidationRequest(curl = log))
  }
}
