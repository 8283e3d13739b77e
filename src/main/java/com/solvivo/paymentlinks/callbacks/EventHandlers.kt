/*
 * Holds the load, success and error callbacks that events are sent to. Load and success start as
 * no-ops and errors go to ErrorEventHandler. handle casts each event to PaymentEvent and passes it
 * to a new EventCollector.
 */
package com.solvivo.paymentlinks.callbacks

import com.solvivo.paymentlinks.http.HttpRequest
import com.solvivo.paymentlinks.http.PaymentEvent
import com.solvivo.paymentlinks.models.InternalSdkError
import kotlinx.coroutines.flow.Flow

internal class EventHandlers<T>(flow: Flow<*>) {
    var onLoad: (HttpRequest) -> Unit = NoOpEventHandler
    var onSuccess: (T) -> Unit = NoOpEventHandler
    var onError: (InternalSdkError) -> Unit = ErrorEventHandler

    suspend fun handle(event: Any) = EventCollector(this).collect(event as PaymentEvent)
}
