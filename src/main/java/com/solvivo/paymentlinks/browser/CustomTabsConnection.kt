/*
 * Reacts to the binding of the browser's Custom Tabs service. On connect it records the binding
 * and the new session on the shared ChromeTabPlugin, then shows the checkout URL from the given
 * activity, as a TWA or as a Custom Tab, and logs which one it used. The plugin's serviceBound,
 * sessionStarted and browserLaunched flags mark how far this got, so a failed session can be told
 * apart from a launched browser. On disconnect only the binding and the session are cleared.
 */
package com.solvivo.paymentlinks.browser

import android.content.ComponentName
import android.net.Uri
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import com.google.androidbrowserhelper.trusted.TwaLauncher
import com.solvivo.paymentlinks.CheckoutActivity
import com.solvivo.paymentlinks.constants.LogEvent
import com.solvivo.paymentlinks.constants.SdkAnalyticsEvent
import com.solvivo.paymentlinks.constants.SdkError

/**
 * Once the browser's Custom Tabs service is connected, opens a session and shows the checkout
 * URL in a Custom Tab, or as a TWA in TWA mode.
 */
internal class CustomTabsConnection(
    private val plugin: ChromeTabPlugin,
    private val isTwaMode: Boolean,
    private val purchaseId: String?,
    private val originUrl: Uri,
    private val checkoutUrl: Uri,
    private val activity: CheckoutActivity,
    private val url: String,
) : CustomTabsServiceConnection() {

    override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
        plugin.serviceBound = true
        client.warmup(0L)
        val session = client.newSession(null)
        plugin.session = session
        // When no session is created, the plugin callback gets BrowserCouldNotBeOpened together
        // with a checkout-opened event, and the method stops here; sessionStarted and
        // browserLaunched keep their previous values.
        if (session == null) {
            val sdkError = SdkError.BrowserCouldNotBeOpened
            plugin.callback.onError(
                LogEvent.LogCheckoutOpenFailed(sdkError.message),
                SdkAnalyticsEvent.EventCheckoutOpened(purchaseId),
                sdkError,
                true
            )
            return
        }
        plugin.sessionStarted = true
        if (isTwaMode) {
            plugin.launcher = TwaLauncher(activity).also { it.launch(checkoutUrl) }
        } else {
            CustomTabsIntent.Builder(session).build().launchUrl(activity, checkoutUrl)
        }
        plugin.browserLaunched = true
        plugin.log(
            tag = "ChromeTabPlugin.openCustomTab",
            message = "Opened ${if (isTwaMode) "TWA" else "CCT"} for $originUrl: $url",
        )
    }

    /**
     * sessionStarted, browserLaunched and any TWA launcher are left as they were, so after a
     * disconnect they still describe the last launch.
     */
    override fun onServiceDisconnected(name: ComponentName) {
        plugin.serviceBound = false
        plugin.session = null
    }
}
