/*
 * Holds one request as plain values and builds the full URL from percent-encoded query pairs.
 */
package com.solvivo.paymentlinks.http

import java.net.URLEncoder

/**
 * One HTTP request. [queryParameters] with a null value are left out of [fullUrl].
 */
data class HttpRequest(
    val method: String,
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val queryParameters: Map<String, String?> = emptyMap(),
    val body: String? = null,
) {
    fun fullUrl(): String {
        val query = queryParameters.entries
            .filter { it.value != null }
            .joinToString("&") { "${encode(it.key)}=${encode(it.value!!)}" }
        return if (query.isEmpty()) url else "$url?$query"
    }

    /**
     * URLEncoder writes spaces as "+", so they are rewritten to %20; a literal "+" is already
     * encoded as %2B and is unaffected.
     */
    private fun encode(text: String) = URLEncoder.encode(text, Charsets.UTF_8.name()).replace("+", "%20")
}
