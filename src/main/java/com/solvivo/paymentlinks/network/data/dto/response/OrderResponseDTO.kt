/*
 * Holds an order decoded with kotlinx.serialization; every field is nullable and defaults to null,
 * so keys missing from the input still decode.
 */
package com.solvivo.paymentlinks.network.data.dto.response

import kotlinx.serialization.Serializable

/**
 * Only sessionId is a var, so it can be reassigned after decoding.
 */
@Serializable
data class OrderResponseDTO(
    val state: String? = null,
    val date: String? = null,
    var sessionId: String? = null,
    val bundleName: String? = null,
    val bundleId: String? = null,
    val bundleSKU: String? = null,
    val products: List<ProductDTO?>? = null,
    val totalSum: Double? = null,
    val totalSumCurrency: String? = null,
    val userId: String? = null,
    val userCountry: String? = null,
    val paymentMethodName: String? = null,
    val orderId: String? = null,
    val reason: String? = null,
    val purchaseId: String? = null
)
