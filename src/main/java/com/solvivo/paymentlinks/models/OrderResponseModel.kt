/*
 * Wraps the server's order with the purchase id and the checkout session token it belongs to.
 */
package com.solvivo.paymentlinks.models

import com.solvivo.paymentlinks.network.data.dto.response.OrderResponseDTO
import kotlinx.serialization.Serializable

/**
 * The order handed to the host, with the purchase and the checkout session it belongs to.
 */
@Serializable
data class OrderResponseModel(
    val orderResponseDTO: OrderResponseDTO,
    val purchaseId: String,
    val sessionToken: String,
) {
    /**
     * A missing order id reads as an empty string; since the property has no backing field, it is
     * not part of the serialized form.
     */
    val orderId: String
        get() = orderResponseDTO.orderId ?: ""
}
