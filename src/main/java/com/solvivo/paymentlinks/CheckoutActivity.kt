package com.solvivo.paymentlinks

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.solvivo.paymentlinks.checkout.ActivityState
import com.solvivo.paymentlinks.checkout.CheckoutBinder
import com.solvivo.paymentlinks.checkout.CheckoutController
import com.solvivo.paymentlinks.checkout.CheckoutServiceConnection
import com.solvivo.paymentlinks.config.ConfigManager
import com.solvivo.paymentlinks.constants.LogEvent
import com.solvivo.paymentlinks.constants.SdkAnalyticsEvent
import com.solvivo.paymentlinks.constants.SdkError
import com.solvivo.paymentlinks.plugins.ICheckoutPlugin
import com.solvivo.paymentlinks.validation.ForegroundPermissionDenied
import com.solvivo.paymentlinks.validation.ForegroundServiceReady
import com.solvivo.paymentlinks.validation.validateForegroundServicePermission

/**
 * `CheckoutActivity` is the top-level Activity responsible for the checkout flow.
 * It integrates with the Checkout SDK by:
 *
 * - Reading the intent extras to determine which plugin to launch (Chrome Tab or External).
 * - Starting and binding to a [CheckoutService] if the checkout service is enabled.
 * - Handling orientation lock, transparent status bar, and other UI tweaks based on `ConfigManager.sessionInfoModel`.
 * - Delivering deep link intents to the chosen checkout plugin via [ICheckoutPlugin.onDeepLinkReceived].
 */
class CheckoutActivity : ComponentActivity() {
    private lateinit var pluginType: String
    internal var serviceIntent: Intent? = null
    internal var serviceConnection: CheckoutServiceConnection? = null

    // Set by CheckoutServiceConnection while the service is bound.
    internal var pluginBinder: CheckoutBinder? = null

    /**
     * Holds the UI state for the Activity.
     */
    internal val activityState = ActivityState()

    /**
     * Called when the Activity is first created.
     *
     * Responsible for:
     *  - Applying orientation lock (if `isPortraitLockEnabled` is set).
     *  - Making the status bar transparent.
     *  - Recovering any plugin type from saved instance state.
     *  - Reading the incoming intent to decide which plugin to launch.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Checked before any window setup, so an activity started without a controller does no
        // work and closes.
        if (CheckoutController.instance == null) {
            // Without engine context, we cannot do anything.
            finish()
            return
        }

        val sessionInfoModel = ConfigManager.sessionInfoModel
        if (sessionInfoModel.isPortraitLockEnabled) {
            // Without the lock, the requested orientation is left unchanged.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Configure a transparent window.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.statusBarColor = Color.TRANSPARENT

        // Keeps the content fitted to the system windows
        WindowCompat.setDecorFitsSystemWindows(window, true)

        val controller = WindowInsetsControllerCompat(window, window.decorView)

        // Hide the status bar
        controller.hide(WindowInsetsCompat.Type.statusBars())

        // Hide the navbar
        controller.hide(WindowInsetsCompat.Type.navigationBars())

        // Allow re-showing by swiping
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // If Activity was recreated, restore the plugin type
        savedInstanceState?.getString("checkout_plugin")
            ?.let { pluginType = it }

        // Now handle the current Intent to see if we must launch a plugin/service
        Logger.log(
            tag = "CheckoutActivity.onCreate",
            message = "Browser activity created",
        )

        val intentData = intent.data
        val checkoutUrl = intent.getStringExtra("checkout_url")
        val browserModeStr = intent.getStringExtra("checkout_browser_mode")

        Logger.log(
            tag = "CheckoutActivity.handleIntent",
            message = "Intent handler triggered, browserMode: $browserModeStr, data: $intentData, url: $checkoutUrl",
        )

        // An intent carrying data is a return from the checkout page, not a new checkout. The
        // plugin is told only when pluginType was restored from saved state, and the activity
        // finishes either way.
        if (intentData != null || CheckoutController.instance == null) {
            // If the Activity was re-launched with some data from SDK deep link,
            // call onDeepLinkReceived on the plugin if it is active
            if (intentData != null && this::pluginType.isInitialized) {
                // Notify plugin about new deep link data
                CheckoutController.instance?.findPlugin(pluginType)?.onDeepLinkReceived(intentData)
            }

            // Finish this Activity so the user returns to prior screen
            finish()
            return
        }

        // Removed once read, so later reads of this intent no longer see a checkout request.
        intent.removeExtra("checkout_url")
        intent.removeExtra("checkout_browser_mode")

        if (checkoutUrl != null) {
            // Otherwise, we have a user-facing purchase action to start
            val pluginParams =
                Bundle().apply {
                    putString("plugin_param_url", checkoutUrl)
                    // The purchase id comes from the controller's current session, not from the
                    // intent, and may be null.
                    putString("plugin_param_purchase_id", CheckoutController.instance?.currentPurchaseId)
                    // The mode string is passed on as given. Below, only the exact value
                    // "external" selects the external plugin; any other value, including null,
                    // selects the Chrome tab plugin.
                    putString("plugin_param_browser_mode", browserModeStr)
                }

            // Decide which plugin to use
            pluginType =
                if (browserModeStr == "external") {
                    "plugin_checkout_external"
                } else {
                    "plugin_checkout_chrome_tab"
                }

            // Start the checkout foreground service if enabled.
            if (pluginType != "plugin_checkout_webview" && sessionInfoModel.isCheckoutServiceEnabled) {
                // Started before the plugin launches, so the service is already running while the
                // checkout page is shown. If the permission check fails, checkout still goes ahead
                // without it.
                startCheckoutService()
            }

            // Kick off the chosen plugin
            Logger.log(
                tag = "CheckoutActivity.launchPlugin",
                message = "Launching plugin - $pluginType",
            )

            // An unregistered plugin is reported as BrowserDisabledOrNotAvailable, and the
            // activity is not finished here.
            val plugin = CheckoutController.instance?.findPlugin(pluginType)
            if (plugin != null) {
                plugin.launch(this, pluginParams)
            } else {
                CheckoutController.instance?.handleCheckoutError(
                    logEvent = LogEvent.LogCheckoutOpenFailed(SdkError.BrowserDisabledOrNotAvailable.message),
                    analyticsEvent = SdkAnalyticsEvent.EventCheckoutOpened(CheckoutController.instance?.currentPurchaseId),
                    sdkError = SdkError.BrowserDisabledOrNotAvailable,
                )
            }
            // The activity stays open after a launch. A later deep link, or a missing controller
            // on resume, finishes it.
            return
        } else {
            Logger.log(
                tag = "CheckoutActivity.handleIntent",
                message = "No action taken, finishing.",
            )
            finish()
            return
        }
    }

    /**
     * Called when this Activity is destroyed. Unbinds and stops the service
     * connection if we had started it.
     */
    override fun onDestroy() {
        // The service is both started and bound, so it is destroyed only after both the unbind and
        // the stop below.
        serviceConnection?.let {
            unbindService(it)
            serviceConnection = null
        }

        serviceIntent?.let {
            stopService(it)
            serviceIntent = null
        }

        super.onDestroy()
    }

    /**
     * If the system hands us an intent in `onNewIntent`, pass that data to
     * the currently active plugin if it can consume it.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Intents without data are ignored.
        val intentData = intent.data ?: return
        CheckoutController.instance?.findPlugin(pluginType)?.onDeepLinkReceived(intentData)
    }

    /**
     * Closes this Activity if the Checkout engine was nullified. This ensures
     * that if the engine is no longer valid, we don't hang around unnecessarily.
     */
    override fun onResume() {
        super.onResume()
        // Also catches a controller that became null while this activity was in the background.
        if (CheckoutController.instance == null) {
            // engine is null so finish activity
            finish()
        }
    }

    /**
     * Persists the current `pluginType` so we can restore it if the Activity is recreated
     * after being destroyed by the OS.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Lets onCreate hand a deep link to the same plugin after the activity is recreated.
        outState.putString("checkout_plugin", pluginType)
    }

    // --------------------------------------------------------------------------------------
    // Private Helpers
    // --------------------------------------------------------------------------------------

    /**
     * Starts and binds the foreground [CheckoutService] if the permission check allows it,
     * otherwise logs why it could not be started.
     */
    private fun startCheckoutService() {
        // Service-based purchase flow
        val serviceRequest = validateForegroundServicePermission(this)
        // A denial is only logged, with the reason as its log event. No service is started or
        // bound.
        when (serviceRequest) {
            is ForegroundPermissionDenied -> {
                when (serviceRequest.reason) {
                    ForegroundPermissionDenied.Reason.PERMISSION ->
                        Logger.log(
                            LogEvent.LogCheckoutForegroundServicePermission,
                        )
                    ForegroundPermissionDenied.Reason.MANIFEST ->
                        Logger.log(
                            LogEvent.LogCheckoutForegroundServiceManifest,
                        )
                }
            }
            is ForegroundServiceReady -> {
                Logger.log(
                    tag = "CheckoutActivity.startCheckoutService",
                    message = "Starting foreground service",
                )
                serviceConnection = CheckoutServiceConnection(this)

                val intent = Intent(this, CheckoutService::class.java)

                // Kept so that onDestroy can stop the same service.
                serviceIntent = intent

                // A service started this way must call startForeground soon after. CheckoutService
                // does so in onStartCommand.
                ContextCompat.startForegroundService(this, intent)
                // The bind connects to the instance started on the line above and keeps it alive
                // while bound.
                bindService(intent, serviceConnection!!, Context.BIND_AUTO_CREATE)
            }
        }
    }
}
