/*
 * Boots a checkout session. A compare-and-set on CheckoutController.started rejects any later call
 * with BootInProgress. The first call validates the config while holding the registry lock. On
 * success it builds a CheckoutController, stores the context and callback, initializes
 * ConfigManager, boots the session, publishes it as the instance and registers two plugins. On
 * failure it logs the validation error and reports it to the callback.
 */
package com.solvivo.paymentlinks.checkout

import android.content.Context
import com.solvivo.paymentlinks.Logger
import com.solvivo.paymentlinks.browser.ChromeTabPlugin
import com.solvivo.paymentlinks.config.ConfigManager
import com.solvivo.paymentlinks.constants.LogEvent
import com.solvivo.paymentlinks.constants.SdkError
import com.solvivo.paymentlinks.interfaces.ICheckoutPurchase
import com.solvivo.paymentlinks.models.ConfigModel
import com.solvivo.paymentlinks.session.SessionInitStep
import com.solvivo.paymentlinks.validation.ConfigSuccess
import com.solvivo.paymentlinks.validation.ConfigValidator
import com.solvivo.paymentlinks.validation.Failure

class SdkBootLambda(
    private val context: Context,
    private val configModel: ConfigModel,
    private val callback: ICheckoutPurchase
) : () -> Unit {
    override fun invoke() {
        // Code here never resets started, so a failed validation still leaves it true and later
        // calls are rejected.
        if (!CheckoutController.started.compareAndSet(false, true)) {
            val error = SdkError.BootInProgress
            callback.onInitializeFailed(error)
            Logger.log(LogEvent.LogBootFailInProgress)
        } else {
            // Holding the registry lock keeps these boot steps from interleaving with other code
            // that locks the same object.
            synchronized(CheckoutController.registry) {
                Logger.log(LogEvent.LogBootConfig(configModel))

                when (val result = ConfigValidator.validate(configModel)) {

                    is ConfigSuccess -> {
                        val newSession = CheckoutController()

                        newSession.prevContext = context
                        newSession.checkoutCallback = callback

                        // ConfigManager is initialized before boot, so anything boot reads from it
                        // already reflects this configModel.
                        ConfigManager.initialize(context, configModel)

                        CheckoutController.boot(newSession)
                        // instance is set only after boot returns.
                        CheckoutController.instance = newSession

                        // Plugins are registered only after the session has been published as the
                        // instance.
                        newSession.registerPlugin(SessionInitStep())
                        newSession.registerPlugin(ChromeTabPlugin())
                    }

                    is Failure -> {

                        // Passing the error type as sdkError puts its code into the log request's
                        // errorCode.
                        Logger.log(LogEvent.LogBootConfigFail(configModel, result.error.type.message), sdkError = result.error.type)
                        callback.onInitializeFailed(result.error.type)
                    }
                }
            }
        }
    }
}
