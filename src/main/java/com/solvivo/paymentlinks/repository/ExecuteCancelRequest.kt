/*
 * Holds an executor, a request, a policy and a serializer, and on invoke passes all four to
 * HttpExecutor.execute, returning its HttpResponse unchanged. It adds no timeout, logging or error
 * mapping of its own.
 */
package com.solvivo.paymentlinks.repository

import com.solvivo.paymentlinks.callbacks.HttpExecutor
import com.solvivo.paymentlinks.http.HttpRequest
import com.solvivo.paymentlinks.http.HttpResponse
import com.solvivo.paymentlinks.http.RequestPolicy
import kotlinx.serialization.KSerializer

@Suppress("FunctionName")
internal class ExecuteCancelRequest<T>(
    private val executor: HttpExecutor,
    private val request: HttpRequest,
    private val policy: RequestPolicy,
    private val serializer: KSerializer<T>,
) {
  suspend operator fun invoke(): HttpResponse = executor.execute(request, policy, serializer)
}
