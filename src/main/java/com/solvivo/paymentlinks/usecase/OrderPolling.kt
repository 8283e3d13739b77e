/*
 * Two function objects handed to fetchOrder. OrderLimits judges each response to decide whether
 * polling continues. OrderOptions runs with the count of each further poll.
 */
package com.solvivo.paymentlinks.usecase

import com.solvivo.paymentlinks.Logger
import com.solvivo.paymentlinks.constants.LogEvent
import com.solvivo.paymentlinks.http.HttpResponse
import com.solvivo.paymentlinks.http.HttpSuccess
import com.solvivo.paymentlinks.network.data.dto.response.OrderResponseDTO

/**
 * Order polling goes on while the order read is in a state that is not final.
 */
internal object OrderLimits : (HttpResponse) -> Boolean {
    private val finalStates = setOf("charge_succeed", "charge_failed", "payment_canceled")

    /**
     * A failed response answers false and stops polling. A success whose body is not an
     * OrderResponseDTO, or whose state is null, answers true. For example, state charge_failed
     * answers false, while any state outside the three listed answers true.
     */
    override fun invoke(response: HttpResponse): Boolean =
        response is HttpSuccess && (response.body as? OrderResponseDTO)?.state !in finalStates
}

/**
 * Logs each further poll of the order.
 */
internal object OrderOptions : (Int) -> Unit {
    override fun invoke(count: Int) {
        Logger.log(LogEvent.LogPolling(count))
    }
}
