/*
 * Sends each payment event to the matching callback in an EventHandlers: success passes its body
 * as T, loading passes its request, and failure passes its exception.
 */
package com.solvivo.paymentlinks.callbacks

import com.solvivo.paymentlinks.http.FailureState
import com.solvivo.paymentlinks.http.LoadingState
import com.solvivo.paymentlinks.http.PaymentEvent
import com.solvivo.paymentlinks.http.PaymentSuccessEvent
import com.solvivo.paymentlinks.models.InternalSdkError

internal class EventCollector<T>(private val handlers: EventHandlers<T>) {

    suspend fun collect(event: PaymentEvent) {
        when (event) {
            is PaymentSuccessEvent -> {
                // T is erased, so this cast never fails here. A body of another type fails only
                // where onSuccess uses it.
                @Suppress("UNCHECKED_CAST")
                handlers.onSuccess.invoke(event.body as T)
            }

            is LoadingState -> {
                handlers.onLoad.invoke(event.request)
            }

            is FailureState -> {
                handlers.onError.invoke(event.exception as InternalSdkError)
            }
        }
    }

}
