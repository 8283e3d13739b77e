/*
 * Pairs the status read from a checkout return link with the order model built from the same link,
 * and is serializable.
 */
package com.solvivo.paymentlinks.plugins

import com.solvivo.paymentlinks.models.OrderResponseModel
import kotlinx.serialization.Serializable

@Serializable
data class DeeplinkOrderResponse(
    val status: String,
    val orderResponse: OrderResponseModel,
)
