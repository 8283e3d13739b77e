/*
 * Each collect wraps the caller's collector in a new FailureMappingCollector built with the use
 * case, then collects the upstream flow through it.
 */
package com.solvivo.paymentlinks.usecase

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * The use case's request flow, with each request failure replaced by the SDK error it maps to.
 */
internal class UseCaseResultFlow(
    private val upstream: Flow<Any>,
    private val useCase: BaseUseCase,
) : Flow<Any> {
    override suspend fun collect(collector: FlowCollector<Any>) {
        upstream.collect(FailureMappingCollector(collector, useCase))
    }
}
