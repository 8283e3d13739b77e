/*
 * A plugin's callback has two paths. onCheckoutPluginTaskFinished passes the reporting plugin with
 * its result. onError passes a log event, an analytics event and an SDK error, and doCloseCheckout
 * chooses whether the checkout also closes.
 */
package com.solvivo.paymentlinks.plugins

import com.solvivo.paymentlinks.constants.LogEvent
import com.solvivo.paymentlinks.constants.SdkAnalyticsEvent
import com.solvivo.paymentlinks.constants.SdkError

/**
 * How a plugin reports back: the parsed return link (null when the user came back without one),
 * or an error.
 */
interface ICheckoutPluginCallback {
    fun onCheckoutPluginTaskFinished(plugin: ICheckoutPlugin, response: DeeplinkOrderResponse?)

    fun onError(logEvent: LogEvent, event: SdkAnalyticsEvent, sdkError: SdkError, doCloseCheckout: Boolean)
}
