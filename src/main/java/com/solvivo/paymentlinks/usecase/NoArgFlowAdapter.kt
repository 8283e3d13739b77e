package com.solvivo.paymentlinks.usecase

import kotlinx.coroutines.flow.Flow

// Ignores the use case data and runs the parameterless request.
internal class NoArgFlowAdapter(
    private val noArgFlow: () -> Flow<Any>
) : (UseCaseData) -> Flow<Any> {
    /**
     * The data argument is dropped, so its payload and metadata never reach the request.
     */
    override fun invoke(data: UseCaseData): Flow<Any> {
        return noArgFlow()
    }
}
