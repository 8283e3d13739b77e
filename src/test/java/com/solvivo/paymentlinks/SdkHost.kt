/*
 * Serves the Robolectric tests as a shared host. It starts and clears the vendor server, clears
 * the SDK's process-wide state, builds the game's activity, reports the network and a Custom Tabs
 * browser as available, and records every purchase callback. reset must run before each test,
 * because CheckoutController, ConfigManager's session settings and the server outlive a single
 * test. init then polls the main looper until onInitialized is recorded. answers and orders are
 * synchronized lists, so appends need no more locking, but iterating them must hold their lock, as
 * await does.
 */
package com.solvivo.paymentlinks

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsSessionToken
import androidx.test.core.app.ApplicationProvider
import com.solvivo.paymentlinks.checkout.CheckoutController
import com.solvivo.paymentlinks.config.ConfigManager
import com.solvivo.paymentlinks.constants.SdkError
import com.solvivo.paymentlinks.interfaces.ICheckoutPurchase
import com.solvivo.paymentlinks.models.ConfigModel
import com.solvivo.paymentlinks.models.OrderResponseModel
import java.util.Collections
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import standin.VendorServer

/**
 * The host's part for tests: the vendor stand-in, the game's activity, the network and a browser
 * with Custom Tabs, and a purchase callback that records what the SDK answers.
 */
object SdkHost {
    /**
     * The checkout key registered at every reset and used by each init; the keyed boot path and
     * the X-Checkout-Token header of order requests carry it.
     */
    const val KEY = "pk_test_standin"
    const val BROWSER = "com.example.browser"

    /**
     * Each entry is a callback name, followed for failures by ':' and the error, for example
     * "onPurchaseCanceled:BrowserClosed"; await matches entries by prefix.
     */
    val answers: MutableList<String> = Collections.synchronizedList(mutableListOf<String>())
    /**
     * Gets one entry per purchase callback, null when the SDK answered without an order, so its
     * last entry belongs to the latest answer.
     */
    val orders: MutableList<OrderResponseModel?> = Collections.synchronizedList(mutableListOf<OrderResponseModel?>())

    val callback = object : ICheckoutPurchase {
        override fun onInitialized() { answers += "onInitialized" }
        override fun onInitializeFailed(error: SdkError) { answers += "onInitializeFailed:$error" }
        override fun onPurchaseSuccess(order: OrderResponseModel) { orders += order; answers += "onPurchaseSuccess" }
        override fun onPurchaseFailed(error: SdkError, order: OrderResponseModel?) { orders += order; answers += "onPurchaseFailed:$error" }
        override fun onPurchaseCanceled(error: SdkError?, order: OrderResponseModel?) { orders += order; answers += "onPurchaseCanceled:$error" }
    }

    val app: Context get() = ApplicationProvider.getApplicationContext()

    /** A fresh stand-in, no SDK instance, the session's settings at their defaults, nothing recorded. */
    fun reset() {
        // Destroying the controller drops its instance; started is cleared as well, so the next
        // init starts a fresh boot.
        CheckoutController.destroy()
        CheckoutController.started.set(false)
        // These session settings are process-wide in ConfigManager, so each is put back by hand.
        ConfigManager.sessionInfoModel.apply {
            browserMode = null; isDebugEnabled = false; isPortraitLockEnabled = false; isCheckoutServiceEnabled = false
        }
        // start does nothing when the server already runs; reset then drops every key, so KEY is
        // registered again with a fresh document.
        VendorServer.start().reset()
        VendorServer.registerKey(KEY)
        answers.clear()
        orders.clear()
    }

    /**
     * A plain Activity taken through create, start and resume by setup, acting as the game's
     * activity.
     */
    fun gameActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** Inits the SDK as the game does, reports the network as up and waits for onInitialized. */
    fun init(api: BridgeAPI = BridgeAPI(), activity: Activity = gameActivity()): BridgeAPI {
        api.init(activity, ConfigModel("sandbox", KEY), callback)
        // connectNetwork reaches only the callbacks already registered, so it runs after init has
        // been called.
        connectNetwork()
        await("onInitialized")
        return api
    }

    fun connectNetwork() {
        val manager = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Calls onAvailable on every callback registered with the shadow ConnectivityManager at
        // this moment; callbacks registered later are not told.
        manager.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
    }

    /** A browser package that shows web pages and answers the Custom Tabs service, as on a device. */
    fun offerBrowser() {
        val packages = shadowOf(app.packageManager)
        val activity = ComponentName(BROWSER, "$BROWSER.Main")
        // The IfNotPresent calls keep a second offerBrowser in the same test from adding duplicate
        // components.
        packages.addActivityIfNotPresent(activity)
        packages.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme("http")
            addDataScheme("https")
        })
        val service = ComponentName(BROWSER, "$BROWSER.Tabs")
        packages.addServiceIfNotPresent(service)
        packages.addIntentFilterForService(service, IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION))
        // Binding to the Custom Tabs action on this package then connects to a Tabs binder, so
        // CustomTabsClient binding succeeds under Robolectric.
        shadowOf(app as android.app.Application).setComponentNameAndServiceForBindServiceForIntent(
            Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(BROWSER),
            service,
            Tabs().onBind(Intent()),
        )
    }

    /** Runs the main looper until an answer starting with [prefix] is recorded, and returns it. */
    fun await(prefix: String, timeoutMs: Long = 8000): String {
        var found: String? = null
        waitUntil({ "No $prefix in $answers" }, timeoutMs) {
            // Iterating a synchronized list must hold its lock; the first matching entry is
            // returned even when later entries match too.
            found = synchronized(answers) { answers.firstOrNull { it.startsWith(prefix) } }
            found != null
        }
        // found is always set here, because waitUntil fails the test instead of returning when the
        // deadline passes.
        return found!!
    }

    /** Runs the main looper until [done] holds, and fails with [failure] after [timeoutMs]. */
    fun waitUntil(failure: () -> String, timeoutMs: Long = 8000, done: () -> Boolean) {
        // A wall-clock deadline: each round idles the main looper, checks done and sleeps 20 ms,
        // so with 8000 ms done is checked at most about 400 times.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        // fail throws an AssertionError, so a caller never continues past a timeout.
        fail(failure())
    }

    /** A browser's Custom Tabs service that accepts every request. */
    class Tabs : CustomTabsService() {
        /**
         * Every call reports success so the SDK sees a working browser; postMessage returns 0,
         * which is CustomTabsService.RESULT_SUCCESS.
         */
        override fun warmup(flags: Long) = true
        override fun newSession(sessionToken: CustomTabsSessionToken) = true
        override fun mayLaunchUrl(token: CustomTabsSessionToken, url: Uri?, extras: Bundle?, others: MutableList<Bundle>?) = true
        override fun extraCommand(commandName: String, args: Bundle?): Bundle? = null
        override fun updateVisuals(token: CustomTabsSessionToken, bundle: Bundle?) = true
        override fun requestPostMessageChannel(token: CustomTabsSessionToken, postMessageOrigin: Uri) = true
        override fun postMessage(token: CustomTabsSessionToken, message: String, extras: Bundle?) = 0
        override fun validateRelationship(token: CustomTabsSessionToken, relation: Int, origin: Uri, extras: Bundle?) = true
        override fun receiveFile(token: CustomTabsSessionToken, uri: Uri, purpose: Int, extras: Bundle?) = true
    }
}
