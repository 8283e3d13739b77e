package com.solvivo.paymentlinks.repository

import com.solvivo.paymentlinks.callbacks.HttpExecutor
import com.solvivo.paymentlinks.http.HttpRequest
import com.solvivo.paymentlinks.http.HttpResponse
import com.solvivo.paymentlinks.http.RequestPolicy
import kotlinx.serialization.KSerializer

@Suppress("FunctionName")
internal class ExecuteUnitRequest(
    private val executor: HttpExecutor,
    private val request: HttpRequest,
    private val policy: RequestPolicy,
    private val serializer: KSerializer<Unit>,
) {
  /**
   * Same delegation as ExecuteRequest, but fixed to the Unit serializer, so a success carries no typed
   * payload.
   */
  suspend operator fun invoke(): HttpResponse = executor.execute(request, policy, serializer)
}
