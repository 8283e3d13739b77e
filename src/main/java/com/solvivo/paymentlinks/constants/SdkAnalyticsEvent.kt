/*
 * Defines the three analytics events with their wire names and, where it applies, a payment status
 * or close reason taken from an enum's string value. Each event captures the session's browser
 * mode when it is constructed, so an event built before a mode is resolved carries null.
 */
package com.solvivo.paymentlinks.constants

import com.solvivo.paymentlinks.config.ConfigManager

/**
 * Analytics events sent through [com.solvivo.paymentlinks.validation.AnalyticHandler]. The browser
 * mode is the one resolved for the current session when the event is built.
 */
sealed class SdkAnalyticsEvent(
    val eventName: String,
    val purchaseId: String?,
    val paymentStatus: String? = null,
    val checkoutClosedReason: String? = null,
) {
    /**
     * This is read once at construction, not at send time, so a later mode change does not alter
     * an event that was already built.
     */
    val browserMode: String? = ConfigManager.sessionInfoModel.browserModeType?.value

    enum class PaymentStatus(val value: String) { SUCCESS("success"), FAILED("failed"), CANCELED("canceled") }

    enum class CheckoutClosedReason(val value: String) {
        CLOSED_AUTOMATICALLY("closed_automatically"),
        CANCELED_VIA_AC_UI("canceled_via_ac_ui"),
    }

    class EventCheckoutOpened(purchaseId: String?) : SdkAnalyticsEvent("checkout_opened", purchaseId)

    class EventCheckoutClosed(purchaseId: String?, reason: CheckoutClosedReason) :
        SdkAnalyticsEvent("checkout_closed", purchaseId, checkoutClosedReason = reason.value)

    class EventPaymentStatus(purchaseId: String?, paymentStatus: PaymentStatus) :
        SdkAnalyticsEvent("payment_status", purchaseId, paymentStatus = paymentStatus.value)
}
