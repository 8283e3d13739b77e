package com.solvivo.paymentlinks.callbacks

import kotlinx.coroutines.flow.Flow

internal class EventHandlers(flow: Flow<*>) {
    /**
     * Mutable, and read again for every event, so callers may swap handlers after construction.
     */
    var successHandler: (Any?) -> Unit = NoOpEventHandler
    var errorHandler: (Any?) -> Unit = ErrorEventHandler
    var cancelHandler: (Any?) -> Unit = CancelEventHandler
}
