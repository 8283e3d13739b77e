/*
 * Classifies a failed request. FlowRequestExecutor uses ServerErrorFailure for 5xx,
 * HttpErrorFailure for other non-2xx statuses, UnknownHostFailure or NetworkErrorFailure for I/O
 * errors, and UnknownErrorFailure for anything else thrown.
 */
package com.solvivo.paymentlinks.http

/**
 * Why a request failed, before a use case maps it to an SDK error.
 */
internal sealed class RequestFailure

internal data class ServerErrorFailure(val code: Int, val request: HttpRequest, val message: String) : RequestFailure()

internal data class HttpErrorFailure(val code: Int, val request: HttpRequest, val message: String) : RequestFailure()

internal data class UnknownHostFailure(val exception: Exception) : RequestFailure()

internal data class NetworkErrorFailure(val message: String, val cause: Throwable?) : RequestFailure()

internal data class UnknownErrorFailure(val message: String, val cause: Throwable?) : RequestFailure()
