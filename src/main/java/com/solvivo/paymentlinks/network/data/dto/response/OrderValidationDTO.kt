package com.solvivo.paymentlinks.network.data.dto.response

import kotlinx.serialization.Serializable

/**
 * Order polling: at most [retry] more polls, [rate] ms apart, all within [timeout] ms.
 */
@Serializable
internal data class OrderValidationDTO(
    val retry: Int = 3,
    val rate: Int = 1000,
    val timeout: Int = 30000,
)
