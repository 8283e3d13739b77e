/*
 * Holds a base URL, several request paths and separate wrapper, log and events URLs as strings,
 * all decodable with kotlinx.serialization.
 */
package com.solvivo.paymentlinks.network.data.dto.response

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when a key is missing; only logUrl falls back
 * to a non-empty value, all others become empty strings.
 */
@Serializable
internal data class PathsDTO(
    val baseUrl: String = "",

    val cancelPath: String = "",
    val orderAwardAckPath: String = "",
    val orderNonAwardAckPath: String = "",
    val getOrderPath: String = "",
    val manageSubscriptionsPath: String = "",

    val wrapperUrl: String = "",
    val logUrl: String = "https://log-api.example/dev/src/app.ts",
    val eventsUrl: String = ""
)
