/*
 * Carries a log severity string, which defaults to "none" when absent.
 */
package com.solvivo.paymentlinks.network.data.dto.response

import kotlinx.serialization.Serializable

@Serializable
internal data class LogsDTO(
    val severity: String = "none"
)
