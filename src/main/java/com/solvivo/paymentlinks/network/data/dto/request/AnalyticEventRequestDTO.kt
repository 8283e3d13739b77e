package com.solvivo.paymentlinks.network.data.dto.request

import kotlinx.serialization.Serializable

/**
 * The body sent to the events URL for one analytics event.
 */
@Serializable
internal data class AnalyticEventRequestDTO(
    val eventName: String,
    val browserMode: String?,
    val checkoutClosedReason: String?,
    val purchaseId: String?,
    val paymentsStatus: String?,
    val customerId: String?,
    val traceId: String,
    val sessionId: String?,
    val cursor: Int?,
    val eventId: String,
    val packageId: String,
    val appVersion: String?,
    val deviceId: String,
    val deviceVendor: String,
    val deviceModel: String,
    val locale: String,
    val screenDensity: String,
    val screenHeight: Int,
    val screenWidth: Int,
    val orientation: String,
    val platform: String,
    val platformVersion: String,
    val engineModel: String,
    val engineVersion: String?,
    val pluginVersion: String,
    val environment: String,
)
