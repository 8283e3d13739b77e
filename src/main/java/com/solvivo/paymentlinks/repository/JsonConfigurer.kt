/*
 * Sets a JsonBuilder to write default values, skip unknown keys and accept lenient, non-strict
 * JSON input.
 */
package com.solvivo.paymentlinks.repository

import kotlinx.serialization.json.JsonBuilder

internal object JsonConfigurer : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        builder.encodeDefaults = true
        builder.ignoreUnknownKeys = true
        builder.isLenient = true
    }
}
