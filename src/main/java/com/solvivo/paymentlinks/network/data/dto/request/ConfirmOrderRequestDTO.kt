/*
 * Holds the purchase id and player id for an order confirmation, with playerId serialized under
 * the name "player" and each field given its own IncludeSerialName flag.
 */
package com.solvivo.paymentlinks.network.data.dto.request

import com.solvivo.paymentlinks.serialization.IncludeSerialName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConfirmOrderRequestDTO(
    @IncludeSerialName(false)
    val purchaseId : String,
    @IncludeSerialName(true)
    @SerialName("player")
    val playerId: String,
)
