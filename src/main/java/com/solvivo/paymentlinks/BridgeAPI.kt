package com.solvivo.paymentlinks

import android.content.Context
import com.solvivo.paymentlinks.checkout.CheckoutController
import com.solvivo.paymentlinks.checkout.InitFailureLambda
import com.solvivo.paymentlinks.checkout.OpenCheckoutAction
import com.solvivo.paymentlinks.checkout.PurchaseFailureHandler
import com.solvivo.paymentlinks.checkout.SdkBootLambda
import com.solvivo.paymentlinks.config.ConfigManager
import com.solvivo.paymentlinks.constants.SdkError
import com.solvivo.paymentlinks.interfaces.ICheckoutPurchase
import com.solvivo.paymentlinks.models.ConfigModel
import com.solvivo.paymentlinks.plugins.ICheckoutPlugin

/**
 * API for external Bridge callers to interact with the Checkout SDK.
 *
 * Provides methods to initialize the SDK, open a checkout, retrieve version information,
 * and set various configuration modes.
 */
class BridgeAPI {
    /**
     * Set only by init. Reading it before init throws UninitializedPropertyAccessException.
     */
    internal lateinit var callback: ICheckoutPurchase

    companion object {
        const val TAG = "BridgeAPI"

        /**
         * Runs the given [action]. If it fails, reports [fallbackError] through [onFailure];
         * if that fails too, reports [SdkError.UnknownError] and hands the errors to the crash handler.
         */
        fun wrap(
            action: () -> Unit,
            onFailure: (SdkError) -> Unit,
            fallbackError: SdkError,
        ) {
            // The action runs at once on the caller's thread. runCatching catches every Throwable,
            // so nothing ever escapes wrap.
            runCatching { action() }.onFailure { error ->
                runCatching {
                    // This level fails, and the next one runs, if either onFailure or the log call
                    // throws.
                    onFailure(fallbackError)
                    Logger.log(
                        tag = "BridgeAPI.wrap()",
                        message = error.message,
                        error = error,
                    )
                }.onFailure { callbackError ->
                    runCatching {
                        // The second attempt always reports UnknownError, whatever fallbackError
                        // was. It then passes the original failure and the callback failure to the
                        // crash handler together.
                        onFailure(SdkError.UnknownError)
                        ConfigManager.crashHandler.handleErrors(listOf(error, callbackError))
                    }.onFailure { reportError ->
                        if (ConfigManager.sessionInfoModel.isDebugEnabled) {
                            // This is the last resort. The three throwables are logged only when
                            // debug mode is on; otherwise they are dropped and wrap still returns
                            // normally.
                            listOf(error, callbackError, reportError).forEach { throwable ->
                                Logger.log(
                                    tag = "BridgeAPI.wrap()",
                                    message = throwable.message.toString(),
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks the capabilities with the underlying `CheckoutController` instance.
     * Returns `null` if the SDK is not initialized (or on failure).
     */
    public fun checkCapabilities(): Boolean? {
        return try {
            ConfigManager.resetTraceId()
            CheckoutController.instance?.checkCapabilities()
        } catch (error: Exception) {
            Logger.log(
                tag = "BridgeAPI.checkCapabilities()",
                message = "Failed to checkCapabilities. ${error.message}\n${error.stackTraceToString()}",
            )
            null
        }
    }

    /**
     * @returns current engine SDK Version or null if SDK was not initialized yet.
     */
    public fun getSdkVersion(): String? {
        // The version is held in sessionInfoModel, but it is reported only once a controller
        // instance exists.
        return if (CheckoutController.instance != null) {
            ConfigManager.sessionInfoModel.engineSdkVersion
        } else {
            null
        }
    }

    /**
     * Initializes the Checkout SDK with the provided [ConfigModel] and [ICheckoutPurchase] callback.
     *
     * This method sets up the SDK environment so that you can later call [openCheckout].
     *
     * @param configModel The SDK configuration.
     * @param callback The callback for receiving purchase outcomes.
     */
    public fun init(
        context: Context,
        configModel: ConfigModel,
        callback: ICheckoutPurchase,
    ) {
        // Stored before wrap runs, so the callback is in place even when booting fails.
        this.callback = callback
        ConfigManager.resetTraceId()
        wrap(
            action = SdkBootLambda(context, configModel, callback),
            onFailure = InitFailureLambda(callback),
            fallbackError = SdkError.BootInitializationError,
        )
    }

    /**
     * Opens a checkout for the specified purchase ID and customer ID.
     *
     * Failures are reported through the purchase callback.
     *
     * @param purchaseId The purchase ID.
     * @param parsedUrl The checkout URL.
     * @param customerId Unique identifier for the buyer/customer initiating purchase.
     */
    public fun openCheckout(
        purchaseId: String,
        parsedUrl: String,
        customerId: String,
    ) {
        ConfigManager.resetTraceId()
        // Open failures fall back to UnknownError, while boot failures in init use
        // BootInitializationError.
        wrap(
            action = OpenCheckoutAction(customerId, purchaseId, parsedUrl),
            onFailure = PurchaseFailureHandler(this),
            fallbackError = SdkError.UnknownError,
        )
    }

    /**
     * Registers a [ICheckoutPlugin] with the CheckoutController if initialized.
     *
     * @param plugin The plugin instance to register.
     * @return A list of registered plugin types, or null on error.
     */
    public fun registerPlugin(plugin: ICheckoutPlugin): List<String>? {
        return try {
            ConfigManager.resetTraceId()
            // When the SDK is not initialized, this returns null without registering the plugin.
            CheckoutController.instance?.registerPlugin(plugin)
        } catch (error: Exception) {
            Logger.log(
                tag = "BridgeAPI.registerPlugin()",
                message = "Failed to registerPlugin(${plugin.type}).\n${error.message}\n${error.stackTraceToString()}",
            )
            null
        }
    }

    /**
     * Sets the browser mode for opening checkout URLs.
     *
     * @param browserMode The desired browser mode as a string.
     * @return The new browser mode string, or null on error.
     */
    public fun setBrowserMode(browserMode: String): String? {
        return try {
            ConfigManager.resetTraceId()
            // This null check is what keeps the mode from being set before init.
            CheckoutController.instance?.setBrowserMode(browserMode)
        } catch (error: Exception) {
            Logger.log(
                tag = "BridgeAPI.setBrowserMode()",
                message = "Failed to set browserMode. [${error.message}]\n${error.stackTraceToString()}",
            )

            null
        }
    }

    /**
     * Enables or disables the global "checkout service mode."
     *
     * @param isEnabled True to enable service mode, false to disable.
     * @return The resulting checkout service mode status.
     */
    public fun setCheckoutServiceMode(isEnabled: Boolean): Boolean {
        ConfigManager.resetTraceId()
        return try {
            // Before init, or when the controller returns null, the stored flag is returned
            // unchanged, so the result is never null.
            CheckoutController.instance?.setCheckoutServiceMode(isEnabled)
                ?: ConfigManager.sessionInfoModel.isCheckoutServiceEnabled
        } catch (error: Exception) {
            Logger.log(
                tag = "BridgeAPI.setCheckoutServiceMode()",
                message = "Failed to setCheckoutServiceMode($isEnabled). [${error.message}]\n${error.stackTraceToString()}",
            )

            ConfigManager.sessionInfoModel.isCheckoutServiceEnabled
        }
    }

    /**
     * Enables or disables debug logging and other debug-related behaviors.
     *
     * @param isDebugEnabled True to enable debug mode, false to disable.
     * @return The resulting debug mode status as a boolean.
     */
    public fun setDebugMode(isDebugEnabled: Boolean): Boolean {
        ConfigManager.resetTraceId()
        // Before init the request is ignored and the current flag is returned.
        if (CheckoutController.instance != null) {
            Logger.log(
                tag = "CheckoutController.setDebugMode",
                message = "Debug mode set: $isDebugEnabled",
            )
            return ConfigManager.sessionInfoModel.run {
                this.isDebugEnabled = isDebugEnabled
                this.isDebugEnabled
            }
        } else {
            return ConfigManager.sessionInfoModel.isDebugEnabled
        }
    }

    /**
     * Enables or disables vertical orientation locking for the app.
     *
     * @param isPortraitLockEnabled True to lock the app in portrait, false to allow orientation changes.
     * @return The resulting portrait lock status as a boolean.
     */
    public fun setPortraitOrientationLock(isPortraitLockEnabled: Boolean): Boolean {
        ConfigManager.resetTraceId()
        // This follows the same rule as setDebugMode: the flag changes only once a controller
        // instance exists.
        return if (CheckoutController.instance != null) {
            Logger.log(
                tag = "CheckoutController.setPortraitOrientationLock",
                message = "Portrait lock set: $isPortraitLockEnabled",
            )

            ConfigManager.sessionInfoModel.run {
                this.isPortraitLockEnabled = isPortraitLockEnabled
                this.isPortraitLockEnabled
            }
        } else {
            ConfigManager.sessionInfoModel.isPortraitLockEnabled
        }
    }
}
