package com.solvivo.paymentlinks.http

import com.solvivo.paymentlinks.usecase.OrderLimits
import com.solvivo.paymentlinks.usecase.OrderOptions

/**
 * How a request is run: [timeout] ms for the whole call and, with [limits], up to [retry] more
 * polls [rate] ms apart while [limits] says the answer is not final, each reported to [options].
 * With [checkNetwork], a timeout while offline is reported as a network error.
 */
internal data class RequestPolicy(
    val retry: Int,
    val rate: Int,
    val timeout: Int,
    val networkTimeout: Int,
    val limits: OrderLimits? = null,
    val options: OrderOptions? = null,
    val checkNetwork: Boolean = true,
)
