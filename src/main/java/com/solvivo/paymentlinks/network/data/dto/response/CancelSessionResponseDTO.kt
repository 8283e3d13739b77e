/*
 * Carries a cancel result; an absent flag or message deserializes to null.
 */
package com.solvivo.paymentlinks.network.data.dto.response

import kotlinx.serialization.Serializable

@Serializable
internal data class CancelSessionResponseDTO(
    val isOrderCancelled: Boolean? = null,
    val message: String? = null
)
