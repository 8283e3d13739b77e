/*
 * Validates a checkout request and opens the checkout page in CheckoutActivity. invoke reads
 * shared state from ConfigManager and the CheckoutController singleton. It checks the customer id,
 * purchase id and URL against the boot response's patterns. It then picks a browser mode from the
 * enforcement setting, the session's browser mode and the controller's capability check. A session
 * token is taken from the URL path, and the final URL is built either for a checkout wrapper or by
 * adding query parameters to the given URL; CheckoutActivity is then started with it. Validation
 * and opening failures go to the controller's handleCheckoutError with an opened event for the
 * purchase, and invoke stops there.
 */
package com.solvivo.paymentlinks.checkout

import android.content.Intent
import android.net.Uri
import android.webkit.URLUtil
import com.solvivo.paymentlinks.CheckoutActivity
import com.solvivo.paymentlinks.Logger
import com.solvivo.paymentlinks.browser.BrowserEnforcement
import com.solvivo.paymentlinks.config.ConfigManager
import com.solvivo.paymentlinks.constants.BrowserMode
import com.solvivo.paymentlinks.constants.LogEvent
import com.solvivo.paymentlinks.constants.SdkAnalyticsEvent
import com.solvivo.paymentlinks.constants.SdkError
import com.solvivo.paymentlinks.models.InternalSdkError
import com.solvivo.paymentlinks.validation.ConfigResult
import com.solvivo.paymentlinks.validation.ConfigSuccess
import com.solvivo.paymentlinks.validation.Failure

/**
 * Holds the three inputs. Invoking the object runs the whole open flow once, and the object can be
 * passed wherever a no-argument function is expected.
 */
internal class OpenCheckoutAction(
    private val customerId: String,
    private val purchaseId: String,
    private val parsedUrl: String
) : () -> Unit {

    override fun invoke() {
        // With no controller instance, invoke does nothing at all, not even logging.
        CheckoutController.getInstance()?.let {
            Logger.log(LogEvent.LogCheckoutOpen(purchaseId, parsedUrl))
            // With no boot response, the open is logged but nothing else happens and no error is
            // reported.
            ConfigManager.bootResponseDTO?.let { bootModel ->
                val configResult: ConfigResult = when {

                    // The checks run in order and the first failing one wins, so a blank customer
                    // id is reported even when the purchase id is also invalid. Blank means empty
                    // or whitespace only.
                    customerId.isBlank() ->
                        Failure(
                            InternalSdkError(SdkError.InvalidArgumentCustomerId),
                            LogEvent.LogCheckoutInvalidCustomerId
                        )

                    // Without configured patterns any non-blank purchase id is accepted
                    (ConfigManager.bootResponseDTO?.validations?.purchaseId
                        ?.takeIf { it.isNotEmpty() } ?: listOf("\\S+"))
                        .map { Regex(it) }
                        .let {
                            // A purchase id passes when any pattern is found anywhere inside it;
                            // the match need not cover the whole string. With the default pattern,
                            // "order 1" passes and "   " fails. A malformed pattern string makes
                            // the Regex constructor throw out of invoke.
                            it.isEmpty() || !it.any { regex ->
                                regex.containsMatchIn(purchaseId)
                            }
                        } -> {
                        Failure(
                            InternalSdkError(SdkError.InvalidArgumentPurchaseId(purchaseId)),
                            LogEvent.LogCheckoutInvalidPurchaseId(purchaseId)
                        )
                    }

                    // Without configured patterns the url only has to contain a '#'
                    (ConfigManager.bootResponseDTO?.validations?.parsedUrl
                        ?.takeIf { it.isNotEmpty() } ?: listOf("\\S+#"))
                        .map { Regex(it) }
                        .let {
                            it.isEmpty() || !it.any { regex ->
                                regex.containsMatchIn(parsedUrl)
                            }
                        } -> {
                        Failure(
                            InternalSdkError(SdkError.InvalidArgumentParsedUrl),
                            LogEvent.LogCheckoutInvalidParsedUrl(parsedUrl)
                        )
                    }

                    else -> ConfigSuccess
                }

                // A failure goes to the controller, and invoke ends without opening anything.
                when (configResult) {
                    is Failure -> {
                        // The error type carried by the failure becomes the SdkError reported with
                        // the opened event.
                        it.handleCheckoutError(
                            configResult.logEvent,
                            SdkAnalyticsEvent.EventCheckoutOpened(purchaseId),
                            configResult.error.type
                        )
                    }

                    else -> {
                        // This session object comes from ConfigManager and is shared. The customer
                        // id and browser mode written below therefore outlive this call, even when
                        // opening later fails.
                        val sessionInfoModel = ConfigManager.sessionInfoModel

                        // Store the customer id in the session info
                        sessionInfoModel.customerId = this.customerId

                        val enforceBrowser =
                            ConfigManager.bootResponseDTO?.settings?.presentation?.enforceBrowser
                        val internalBrowserDefault =
                            bootModel.settings.presentation.internalBrowserDefault
                        val resolvedBrowserMode: BrowserMode

                        // Neither the configured enforcement nor the session mode is external
                        // here. A passing capability check gives CCT only when internal is
                        // enforced and the internal default is CCT, and TWA otherwise. A failing
                        // check falls back to external.
                        if (enforceBrowser != BrowserEnforcement.BROWSER_ENFORCEMENT_EXTERNAL
                            && sessionInfoModel.browserMode != BrowserEnforcement.BROWSER_ENFORCEMENT_EXTERNAL
                        ) {
                            if (it.checkCapabilities()) {
                                if (bootModel.settings.presentation.enforceBrowser == BrowserEnforcement.BROWSER_ENFORCEMENT_INTERNAL) {
                                    if (internalBrowserDefault == BrowserMode.BROWSER_MODE_CCT) {
                                        Logger.log(
                                            tag = "CheckoutController.openCheckout",
                                            message = "CCT mode override."
                                        )
                                        resolvedBrowserMode = BrowserMode.BROWSER_MODE_CCT
                                    } else {
                                        Logger.log(
                                            tag = "CheckoutController.openCheckout",
                                            message = "TWA mode detected."
                                        )
                                        resolvedBrowserMode = BrowserMode.BROWSER_MODE_TWA
                                    }
                                } else {
                                    Logger.log(
                                        tag = "CheckoutController.openCheckout",
                                        message = "TWA mode detected."
                                    )
                                    resolvedBrowserMode = BrowserMode.BROWSER_MODE_TWA
                                }
                            } else {
                                Logger.log(
                                    tag = "CheckoutController.openCheckout",
                                    message = "Resolving to external mode."
                                )
                                resolvedBrowserMode = BrowserMode.BROWSER_MODE_EXTERNAL
                            }
                        } else {
                            val resolvedEnforceBrowser =
                                ConfigManager.bootResponseDTO?.settings?.presentation?.enforceBrowser
                            // At least one of the two settings is external in this branch. So this
                            // test fails only when the session asks for external while enforcement
                            // is internal: enforcement INTERNAL with session EXTERNAL gives
                            // BrowserDisabledOrNotAvailable. Enforcement EXTERNAL, or an external
                            // session with any other enforcement value, resolves to external.
                            if (resolvedEnforceBrowser != BrowserEnforcement.BROWSER_ENFORCEMENT_EXTERNAL
                                && (sessionInfoModel.browserMode != BrowserEnforcement.BROWSER_ENFORCEMENT_EXTERNAL
                                        || resolvedEnforceBrowser == BrowserEnforcement.BROWSER_ENFORCEMENT_INTERNAL)
                            ) {
                                val sdkError = SdkError.BrowserDisabledOrNotAvailable
                                it.handleCheckoutError(
                                    LogEvent.LogCheckoutBrowserCapability(sdkError.message),
                                    SdkAnalyticsEvent.EventCheckoutOpened(purchaseId),
                                    sdkError
                                )
                                // Returns from invoke itself, because the enclosing let blocks are
                                // inline.
                                return
                            }

                            resolvedBrowserMode = BrowserMode.BROWSER_MODE_EXTERNAL
                            Logger.log(
                                tag = "CheckoutController.openCheckout",
                                message = "External mode detected."
                            )
                        }

                        Logger.log(
                            tag = "CheckoutController.openCheckout",
                            message = "Generating URL for [${resolvedBrowserMode.value}] browser."
                        )

                        // Stored before the URL is built, so the session keeps this mode even when
                        // a later step reports an error.
                        sessionInfoModel.browserModeType = resolvedBrowserMode
                        val uri = Uri.parse(parsedUrl)

                        // The session token is the URL path without its leading slash; for
                        // example, path "/abc123" gives "abc123". opened is null only when the
                        // path is null, because every other way out of the block either returns
                        // from invoke or ends with startActivity.
                        val opened = uri.path
                            ?.removePrefix("/")
                            ?.substringBefore('#')
                            ?.let { sessionToken ->
                                it.currentSession = sessionToken
                                // Both values are set on the controller before the final URL is
                                // checked, so they stay set if that check fails.
                                it.currentPurchaseId = purchaseId

                                // Only an explicit true selects the wrapper. A null anywhere in
                                // the settings chain builds the direct URL.
                                val updatedUrl = if (ConfigManager.bootResponseDTO?.settings?.presentation?.useCheckoutWrapper == true) {
                                    val acnativeSchemeRaw = ConfigManager.versionInfoModel.packageName
                                    // Keeps the last package segment; for example,
                                    // "com.example.shop" gives "shop", which is sent as
                                    // identifier.
                                    val acnativeScheme = acnativeSchemeRaw.substringAfterLast(".")

                                    val originUrl = "${uri.scheme}://${uri.authority}"

                                    // The wrapper URL receives the session token, the origin, the
                                    // checkout public key and the resolved browser type as query
                                    // values written directly into the string.
                                    ConfigManager.bootResponseDTO?.paths?.wrapperUrl + "/?sessionToken=$sessionToken&url=$originUrl&checkoutToken=${ConfigManager.configModel?.checkoutPublicKey}&sdkV=2.0.0&identifier=$acnativeScheme&platform=android&browserType=${resolvedBrowserMode.value}"
                                } else {
                                    uri.buildUpon()
                                        .appendQueryParameter("platform", "android")
                                        .appendQueryParameter("browserType", resolvedBrowserMode.value)
                                        .appendQueryParameter("resource", "pl_sdk")
                                        .appendQueryParameter("source_version", sessionInfoModel.engineSdkVersion)
                                        .appendQueryParameter("engine", sessionInfoModel.engineName)
                                        .appendQueryParameter(
                                            "redirectUrl",
                                            "acnative-${ConfigManager.versionInfoModel.packageName.substringAfterLast(".")}://action"
                                        )
                                        .build()
                                        .toString()
                                }

                                if (!URLUtil.isHttpsUrl(updatedUrl)) {
                                    it.handleCheckoutError(
                                        LogEvent.LogCheckoutInvalidFinalUrl(updatedUrl),
                                        SdkAnalyticsEvent.EventCheckoutOpened(purchaseId),
                                        SdkError.BrowserCouldNotBeOpened
                                    )
                                    return
                                }

                                // The activity is started from the controller's stored context.
                                // REORDER_TO_FRONT brings an existing CheckoutActivity in the task
                                // to the front instead of stacking a new one.
                                val context = it.prevContext
                                val intent = Intent(context, CheckoutActivity::class.java).apply {
                                    putExtra("checkout_url", updatedUrl)
                                    putExtra("checkout_browser_mode", resolvedBrowserMode.value)
                                    addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                                    addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                }
                                Logger.log(
                                    LogEvent.LogCheckoutAboutToOpen(
                                        sessionToken,
                                        updatedUrl,
                                        resolvedBrowserMode.value
                                    )
                                )
                                context.startActivity(intent)
                            }

                        // Reached as null only when the URL had no path, so no token could be
                        // taken from it.
                        if (opened == null) {
                            val sdkError = SdkError.BrowserCouldNotBeOpened
                            it.handleCheckoutError(
                                LogEvent.LogCheckoutOpenFailed(sdkError.message),
                                SdkAnalyticsEvent.EventCheckoutOpened(purchaseId),
                                sdkError
                            )
                        }
                    }
                }
            }
        }
    }
}
