/*
 * Request contract for a use case. fetchOrder takes the request data, OrderLimits to decide
 * whether to poll again and OrderOptions to run on each further poll, and returns a flow of
 * untyped results.
 */
package com.solvivo.paymentlinks.repository

import com.solvivo.paymentlinks.usecase.OrderLimits
import com.solvivo.paymentlinks.usecase.OrderOptions
import com.solvivo.paymentlinks.usecase.UseCaseData
import kotlinx.coroutines.flow.Flow

internal interface NetworkRequestFunctions {
    fun fetchOrder(
        confirmOrderRequest: UseCaseData,
        pollWhile: OrderLimits,
        pollConsume: OrderOptions
    ): Flow<Any>
}
