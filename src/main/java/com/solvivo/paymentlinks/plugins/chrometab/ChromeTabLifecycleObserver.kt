/*
 * Watches the CheckoutActivity for a ChromeTabPlugin, reading and resetting the plugin's
 * browserLaunched and serviceBound flags. A stop after the browser was launched, followed by a
 * resume, marks a return. Destroy releases the plugin's launcher and its bound service connection.
 */
package com.solvivo.paymentlinks.plugins.chrometab

import android.app.Activity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.solvivo.paymentlinks.browser.ChromeTabPlugin

/**
 * Tells when the user comes back from the browser to the checkout activity without a return
 * link: the plugin then reports a null response and the activity closes. A return link finishes
 * the activity first, so it is not reported twice.
 */
internal class ChromeTabLifecycleObserver(private val plugin: ChromeTabPlugin) : DefaultLifecycleObserver {
    private var leftForBrowser = false

    override fun onStop(owner: LifecycleOwner) {
        if (plugin.browserLaunched) {
            // A stop before the browser is launched sets nothing, so the resume after it is
            // ignored.
            leftForBrowser = true
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        if (!leftForBrowser) return
        // Both flags are cleared first, so each trip to the browser is reported at most once.
        leftForBrowser = false
        plugin.browserLaunched = false
        val activity = owner as Activity
        if (!activity.isFinishing) {
            plugin.callback.onCheckoutPluginTaskFinished(plugin, null)
            activity.finish()
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        plugin.launcher?.destroy()
        // Unbinds only while bound, since unbinding a connection that is not bound throws
        // IllegalArgumentException.
        plugin.connection?.takeIf { plugin.serviceBound }?.let { (owner as Activity).unbindService(it) }
        plugin.serviceBound = false
    }
}
