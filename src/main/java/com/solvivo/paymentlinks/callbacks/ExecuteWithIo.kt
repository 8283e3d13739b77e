/*
 * Binds one request to an executor, so the blocking send can later run with a plain call.
 */
package com.solvivo.paymentlinks.callbacks

import com.solvivo.paymentlinks.http.HttpRequest

/**
 * Runs one blocking exchange; call it on an IO dispatcher. I/O failures are thrown.
 */
internal class ExecuteWithIo(
    private val request: HttpRequest,
    private val executor: HttpExecutor,
) {
    operator fun invoke(): HttpExecutor.RawResponse = executor.send(request)
}
