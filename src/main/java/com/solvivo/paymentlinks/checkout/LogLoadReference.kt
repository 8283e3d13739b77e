/*
 * Adapts a Logger into an (HttpRequest) -> Unit callback that passes each request to onLogLoad
 * wrapped in a LoadingState.
 */
package com.solvivo.paymentlinks.checkout

import com.solvivo.paymentlinks.Logger
import com.solvivo.paymentlinks.http.HttpRequest
import com.solvivo.paymentlinks.http.LoadingState

internal class LogLoadReference(private val logger: Logger) : (HttpRequest) -> Unit {
  override fun invoke(request: HttpRequest) = logger.onLogLoad(LoadingState(request))
}
