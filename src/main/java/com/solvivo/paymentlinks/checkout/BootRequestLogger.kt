/*
 * Implements a function over HttpRequest, so it can be passed as a callback. Each call logs the
 * request's URL as a boot-request event.
 */
package com.solvivo.paymentlinks.checkout

import com.solvivo.paymentlinks.Logger
import com.solvivo.paymentlinks.constants.LogEvent
import com.solvivo.paymentlinks.http.HttpRequest

internal object BootRequestLogger : (HttpRequest) -> Unit {
    override fun invoke(httpRequest: HttpRequest) {
        Logger.log(LogEvent.LogBootRequest(url = httpRequest.url))
    }
}
