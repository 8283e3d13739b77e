/*
 * Sends requests over HttpURLConnection and turns the raw status and body into HttpResponse
 * values. execute is the entry point for coroutines: fetch moves the blocking send onto the IO
 * dispatcher, parseResponse maps the result, and an optional policy polls again. Inside fetch, I/O
 * exceptions become NetworkError, while callers of send or parseResponse directly receive I/O and
 * decoding exceptions as thrown.
 */
package com.solvivo.paymentlinks.callbacks

import com.solvivo.paymentlinks.http.HttpError
import com.solvivo.paymentlinks.http.HttpRequest
import com.solvivo.paymentlinks.http.HttpResponse
import com.solvivo.paymentlinks.http.HttpSuccess
import com.solvivo.paymentlinks.http.NetworkError
import com.solvivo.paymentlinks.http.RequestPolicy
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * Plain HTTP over java.net with the connect ([requestTimeout]) and read ([responseTimeout])
 * timeouts of the boot's connection settings, in milliseconds.
 */
internal class HttpExecutor(
    private val json: Json,
    private val requestTimeout: Int?,
    private val responseTimeout: Int?,
) {
    /**
     * Holds the status code and the whole body as text; the body is empty when the connection
     * offers no stream.
     */
    class RawResponse(val code: Int, val body: String)

    fun send(request: HttpRequest): RawResponse {
        val connection = URL(request.fullUrl()).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = request.method
            // A null timeout leaves HttpURLConnection's own default in place.
            requestTimeout?.let { connection.connectTimeout = it }
            responseTimeout?.let { connection.readTimeout = it }
            request.headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            request.body?.let { body ->
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = connection.responseCode
            // The bodies of 4xx and 5xx answers are only readable through the error stream,
            // because inputStream throws for those codes.
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            return RawResponse(code, stream?.bufferedReader()?.use { it.readText() } ?: "")
        } finally {
            connection.disconnect()
        }
    }

    fun <T> parseResponse(response: RawResponse, serializer: KSerializer<T>, request: HttpRequest): HttpResponse {
        // Any status outside 2xx becomes HttpError, with the raw body text as its message.
        if (response.code !in 200..299) {
            return HttpError(response.code, request, response.body)
        }
        // A Unit serializer means the body is never decoded, so an empty success body does not
        // fail parsing.
        val body = if (serializer.descriptor.serialName == "kotlin.Unit") Unit
        else json.decodeFromString(serializer, response.body)
        return HttpSuccess(request, response.code, body)
    }

    /**
     * Runs the request; with [RequestPolicy.limits] it polls again while the answer is not final.
     */
    suspend fun <T> execute(request: HttpRequest, policy: RequestPolicy, serializer: KSerializer<T>): HttpResponse {
        var response = fetch(request, serializer)
        val limits = policy.limits ?: return response
        var count = 0
        // Example: with retry 3, after the first fetch there are at most three more; each one is
        // preceded by options(1), options(2) or options(3) and a pause of rate ms. The loop stops
        // early once limits returns false, and with retry 0 only the first fetch runs.
        while (count < policy.retry && limits(response)) {
            count++
            policy.options?.invoke(count)
            delay(policy.rate.toLong())
            response = fetch(request, serializer)
        }
        return response
    }

    private suspend fun <T> fetch(request: HttpRequest, serializer: KSerializer<T>): HttpResponse = try {
        val raw = withContext(Dispatchers.IO) { send(request) }
        parseResponse(raw, serializer, request)
    } catch (e: IOException) {
        NetworkError(request, e)
    }
}
