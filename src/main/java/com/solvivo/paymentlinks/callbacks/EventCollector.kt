package com.solvivo.paymentlinks.callbacks

import com.solvivo.paymentlinks.events.FailureState
import com.solvivo.paymentlinks.events.LoadingState
import com.solvivo.paymentlinks.events.PaymentEvent
import com.solvivo.paymentlinks.events.PaymentSuccessEvent

internal class EventCollector(private val handlers: EventHandlers) {

    suspend fun collect(event: PaymentEvent) {
        // Event types not listed here are dropped without calling any handler. Handlers are read
        // as each event arrives, so later reassignments take effect.
        when (event) {
            is PaymentSuccessEvent -> {
                handlers.successHandler.invoke(event.payload)
            }

            is LoadingState -> {
                handlers.errorHandler.invoke(event.payload)
            }

            is FailureState -> {
                handlers.cancelHandler.invoke(event.payload)
            }
        }
    }

}
