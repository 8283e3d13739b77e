/*
 * Opens a checkout URL in a browser that supports custom tabs, as either a trusted web activity or
 * a plain custom tab. The Bundle supplies the URL, the purchase id and the browser mode. If the
 * URL is missing or no browser package is found, openCheckout reports an error through the
 * callback and stops. Otherwise it builds a CustomTabsConnection from the URL and an origin taken
 * from its host, then binds the browser's custom-tabs service with it. isCompatible uses the same
 * browser lookup, so a plugin that reports compatible should pass the browser check in
 * openCheckout.
 */
package com.solvivo.paymentlinks.browser

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsSession
import androidx.lifecycle.DefaultLifecycleObserver
import com.solvivo.paymentlinks.CheckoutActivity
import com.solvivo.paymentlinks.constants.LogEvent
import com.solvivo.paymentlinks.constants.SdkAnalyticsEvent
import com.solvivo.paymentlinks.constants.SdkError
import com.solvivo.paymentlinks.plugins.ICheckoutPlugin
import com.solvivo.paymentlinks.plugins.chrometab.ChromeTabLifecycleObserver
import com.google.androidbrowserhelper.trusted.TwaLauncher

internal class ChromeTabPlugin : ICheckoutPlugin() {

    override val tag: String
        get() = "ChromeTabPlugin"
    override val type: String
        get() = "plugin_checkout_chrome_tab"
    override val version: String
        get() = "1.0.0"
    var session: CustomTabsSession? = null
    var connection: CustomTabsConnection? = null

    var serviceBound = false
    var sessionStarted = false
    var browserLaunched = false

    var launcher: TwaLauncher? = null

    override fun isCompatible(context: Context): Boolean {
        return CustomTabsSupport.findBrowserPackage(context) != null
    }

    override fun openCheckout(parent: CheckoutActivity, params: Bundle) {
        val checkoutUrl = params.getString("plugin_param_url")
        val purchaseId = params.getString("plugin_param_purchase_id")
        val mode = params.getString("plugin_param_browser_mode")

        // A missing URL reports BrowserCouldNotBeOpened, while the parent activity is left open;
        // only the no-browser branch below finishes it.
        if (checkoutUrl == null) {
            val sdkError: SdkError = SdkError.BrowserCouldNotBeOpened
            callback.onError(
                LogEvent.LogCheckoutOpenFailed(sdkError.message),
                SdkAnalyticsEvent.EventCheckoutOpened(purchaseId),
                sdkError,
                true
            )
            return
        }
        // Only the exact string "twa" selects TWA mode, and a null or any other mode means a plain
        // custom tab.
        val isTwaMode = mode == "twa"
        log(
            tag = "ChromeTabPlugin.openCustomTab",
            message = "Attempting to open (${if (isTwaMode) "TWA" else "CCT"}): $checkoutUrl",
        )
        val browserPkg = CustomTabsSupport.findBrowserPackage(parent)
        if (browserPkg == null) {
            // The parent is finished before the error is reported, so the callback runs with the
            // activity already finishing.
            parent.finish()
            val sdkError: SdkError = SdkError.BrowserDisabledOrNotAvailable
            callback.onError(
                LogEvent.LogCheckoutBrowserCapability(sdkError.message),
                SdkAnalyticsEvent.EventCheckoutOpened(purchaseId),
                sdkError,
                true
            )
            return
        }
        val originalUrl = Uri.parse(checkoutUrl)
        val originUrl = Uri.parse("https://${originalUrl.host}")

        log(
            tag = "ChromeTabPlugin.openCustomTab",
            message = "Available Browser: $browserPkg",
        )

        // The connection is stored in the field before binding, because the bind call below reads
        // it back with !!.
        connection = CustomTabsConnection(
            plugin = this,
            isTwaMode = isTwaMode,
            purchaseId = purchaseId,
            originUrl = originUrl,
            checkoutUrl = originalUrl,
            activity = parent,
            url = checkoutUrl
        )

        // The boolean result of the bind is only logged here.
        log(
            tag = "ChromeTabPlugin.openCustomTab",
            message = "Service bound: ${CustomTabsClient.bindCustomTabsService(parent, browserPkg, connection!!)}",
        )
    }

    /**
     * Each read of this property builds a new observer that wraps this plugin.
     */
    override val lifecycleObserver: DefaultLifecycleObserver
        get() = ChromeTabLifecycleObserver(this)

}
