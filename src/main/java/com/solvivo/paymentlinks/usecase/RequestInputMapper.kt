/*
 * Forwards the whole use case data to the repository's order fetch, polling with OrderLimits and
 * OrderOptions.
 */
package com.solvivo.paymentlinks.usecase

import com.solvivo.paymentlinks.repository.PaymentLinksRepoImpl
import kotlinx.coroutines.flow.Flow

internal class RequestInputMapper : (UseCaseData) -> Flow<Any> {
    override fun invoke(input: UseCaseData) = PaymentLinksRepoImpl.fetchOrder(
        confirmOrderRequest = input,
        pollWhile = OrderLimits,
        pollConsume = OrderOptions
    )
}
