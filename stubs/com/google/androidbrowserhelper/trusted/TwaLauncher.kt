// Stand-in for the TwaLauncher class of Google's android-browser-helper library, which the
// registry doesn't serve. Only the members this project calls; the work is handed on to
// androidx.browser's Custom Tabs and trusted classes.
package com.google.androidbrowserhelper.trusted

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.trusted.TrustedWebActivityIntentBuilder

/**
 * Launches a URL as a Trusted Web Activity in the default browser that offers Custom Tabs.
 */
class TwaLauncher(private val context: Context) {
    private var connection: CustomTabsServiceConnection? = null

    fun launch(url: Uri) {
        // When no browser offers Custom Tabs, this stub returns without launching anything; the
        // library's TwaLauncher instead falls back to opening the URL in a plain browser.
        val browser = CustomTabsClient.getPackageName(context, null) ?: return
        val newConnection = object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
                val session = client.newSession(null) ?: return
                TrustedWebActivityIntentBuilder(url).build(session).launchTrustedWebActivity(context)
            }

            override fun onServiceDisconnected(name: ComponentName) = Unit
        }
        connection = newConnection
        CustomTabsClient.bindCustomTabsService(context, browser, newConnection)
    }

    fun destroy() {
        connection?.let { context.unbindService(it) }
        connection = null
    }
}
