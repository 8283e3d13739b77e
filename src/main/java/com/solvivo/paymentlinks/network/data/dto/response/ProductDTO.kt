/*
 * Serializable product entry whose name, SKU and amount are all required strings.
 */
package com.solvivo.paymentlinks.network.data.dto.response

import kotlinx.serialization.Serializable

@Serializable
data class ProductDTO(
    val name: String,
    val sku: String,
    val amount: String
)
