/*
 * Defines the states of a request flow: FlowRequestExecutor emits a loading state first, then one
 * success or failure.
 */
package com.solvivo.paymentlinks.http

/**
 * The states a request flow emits: loading with the request, then success or failure.
 */
internal sealed class PaymentEvent

internal data class LoadingState(val request: HttpRequest) : PaymentEvent()

internal data class PaymentSuccessEvent(val body: Any?) : PaymentEvent()

/**
 * FlowRequestExecutor always puts a RequestFailure here, although the field is typed Any.
 */
internal data class FailureState(val exception: Any) : PaymentEvent()
