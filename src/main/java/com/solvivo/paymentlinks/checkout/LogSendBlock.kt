/*
 * Keeps one log payload so that a suspend call can send it through Logger any number of times.
 */
package com.solvivo.paymentlinks.checkout

import com.solvivo.paymentlinks.Logger
import com.solvivo.paymentlinks.network.data.dto.request.LogEventRequestDTO

/**
 * Holds one log payload; every invoke sends that same payload again.
 */
class LogSendBlock(private val dto: LogEventRequestDTO) {
  operator suspend fun invoke() { Logger.sendLog(dto) }
}
