/*
 * A plugin kept only for what registering it does: it stores the callback like any plugin, then
 * writes a new random UUID as ConfigManager's session id. isCompatible always answers false,
 * openCheckout does nothing, and its lifecycle observer overrides nothing.
 */
package com.solvivo.paymentlinks.session

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.DefaultLifecycleObserver
import com.solvivo.paymentlinks.CheckoutActivity
import com.solvivo.paymentlinks.checkout.PluginRegistry
import com.solvivo.paymentlinks.config.ConfigManager
import com.solvivo.paymentlinks.plugins.ICheckoutPlugin
import java.util.UUID

/**
 * The first plugin registered at boot. It shows no checkout: registering it starts a new SDK
 * session, whose id logs and analytics carry.
 */
internal class SessionInitStep : ICheckoutPlugin() {
    override val tag: String = "SessionInitStep"
    override val type: String = "plugin_session_init"
    override val version: String = "1.0.0"
    override val lifecycleObserver: DefaultLifecycleObserver = object : DefaultLifecycleObserver {}

    override fun isCompatible(context: Context): Boolean = false

    override fun openCheckout(parent: CheckoutActivity, params: Bundle) = Unit

    override fun register(registry: PluginRegistry) {
        // Base registration runs first, so callback is set before the session id changes.
        super.register(registry)
        // Each registration replaces the id, so registering again starts another session.
        ConfigManager.sessionInfoModel.sessionId = UUID.randomUUID().toString()
    }
}
