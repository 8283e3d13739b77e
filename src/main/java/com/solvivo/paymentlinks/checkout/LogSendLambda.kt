/*
 * Sends one log DTO: it wraps LogEventUseCase's request flow with the use case, routes load,
 * success and error states to Logger's callbacks, and collects the flow in Logger's shared scope.
 */
package com.solvivo.paymentlinks.checkout

import com.solvivo.paymentlinks.Logger
import com.solvivo.paymentlinks.callbacks.EventHandlers
import com.solvivo.paymentlinks.network.data.dto.request.LogEventRequestDTO
import com.solvivo.paymentlinks.usecase.LogEventUseCase
import com.solvivo.paymentlinks.usecase.UseCaseData
import com.solvivo.paymentlinks.usecase.UseCaseResultFlow
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class LogSendLambda(
    private val dto: LogEventRequestDTO
) {
    fun send(): Job {
        val useCase = LogEventUseCase()
        val flow = UseCaseResultFlow(useCase.networkRequestFlow(UseCaseData(dto, null)), useCase)

        val handlers = EventHandlers<Unit>(flow)
        handlers.onLoad = LogLoadReference(Logger)
        handlers.onSuccess = { Logger.onLogSuccess(it) }
        handlers.onError = { Logger.onLogFail(it) }

        // The returned Job can cancel collection; Logger.sendLog discards it.
        return flow
            .onEach { handlers.handle(it) }
            .launchIn(Logger.logScope)
    }
}
