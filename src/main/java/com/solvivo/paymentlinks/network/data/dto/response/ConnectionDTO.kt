/*
 * Holds connection timeout settings; absent fields fall back to 0 and 30000 defaults.
 */
package com.solvivo.paymentlinks.network.data.dto.response

import kotlinx.serialization.Serializable

@Serializable
internal data class ConnectionDTO(
    val networkTimeout: Int = 0,
    val requestTimeout: Int = 30000,
    val responseTimeout: Int = 30000
)
