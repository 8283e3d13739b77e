/*
 * Wraps the downstream collector of a use case's request flow and passes each event on in order.
 * Because the given use case's overrides run, they decide which SDK error each failure becomes.
 */
package com.solvivo.paymentlinks.usecase

import com.solvivo.paymentlinks.Logger
import com.solvivo.paymentlinks.http.FailureState
import com.solvivo.paymentlinks.http.LoadingState
import com.solvivo.paymentlinks.http.PaymentEvent
import com.solvivo.paymentlinks.http.PaymentSuccessEvent
import com.solvivo.paymentlinks.http.RequestFailure
import kotlinx.coroutines.flow.FlowCollector

// Re-emits each result, replacing a request failure with the SDK error it maps to.
internal class FailureMappingCollector(
    private val collector: FlowCollector<Any>,
    private val useCase: BaseUseCase
) : FlowCollector<Any> {
    override suspend fun emit(value: Any) {
        // Any value that is not a PaymentEvent throws here; success and loading events are rebuilt
        // with the same contents.
        val mapped = when (val current = value as PaymentEvent) {
            is PaymentSuccessEvent -> PaymentSuccessEvent(current.body)
            is LoadingState -> LoadingState(current.request)
            is FailureState -> {
                // The failure must carry a RequestFailure, otherwise the cast throws.
                val requestFailure = current.exception as RequestFailure
                Logger.log(tag = "BaseUseCase.mapRequestFailure", message = requestFailure.toString())
                val mappedError = useCase.mapFailureToError(requestFailure)
                FailureState(mappedError)
            }
        }
        collector.emit(mapped)
    }
}
