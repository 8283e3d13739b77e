/*
 * Models the three outcomes of one request, each keeping the request that produced it: a decoded
 * body, an HTTP status with the raw body text, or the I/O exception.
 */
package com.solvivo.paymentlinks.http

import java.io.IOException

/**
 * The outcome of one request: a parsed body, an HTTP error status or a failed connection.
 */
sealed class HttpResponse {
    abstract val request: HttpRequest
}

data class HttpSuccess(override val request: HttpRequest, val code: Int, val body: Any?) : HttpResponse()

data class HttpError(val code: Int, override val request: HttpRequest, val message: String) : HttpResponse()

data class NetworkError(override val request: HttpRequest, val exception: IOException) : HttpResponse()
