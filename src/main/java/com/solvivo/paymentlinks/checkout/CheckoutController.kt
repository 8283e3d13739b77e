/*
 * Keeps one process-wide controller that boots the SDK configuration, holds the registered
 * checkout plugins, opens a checkout page in CheckoutActivity and reports results to the host's
 * ICheckoutPurchase callback. initWithContext creates the instance and launches boot on the
 * controller's IO scope. openCheckout then relies on the boot response in ConfigManager to check
 * the URL and purchase id, picks the final URL and starts the activity. currentSession and
 * currentPurchaseId are set when a checkout opens and cleared by the success and error handlers,
 * while closeSent keeps a second order validation from starting. Plugin registration and
 * capability checks need initWithContext first, and openCheckout and setBrowserMode need boot to
 * have stored its response.
 */
package com.solvivo.paymentlinks.checkout

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.URLUtil
import com.solvivo.paymentlinks.CheckoutActivity
import com.solvivo.paymentlinks.Logger
import com.solvivo.paymentlinks.browser.BrowserEnforcement
import com.solvivo.paymentlinks.callbacks.EventHandlers
import com.solvivo.paymentlinks.config.ConfigManager
import com.solvivo.paymentlinks.constants.BrowserMode
import com.solvivo.paymentlinks.constants.LogEvent
import com.solvivo.paymentlinks.constants.SdkAnalyticsEvent
import com.solvivo.paymentlinks.constants.SdkError
import com.solvivo.paymentlinks.interfaces.ICheckoutPurchase
import com.solvivo.paymentlinks.models.InternalSdkError
import com.solvivo.paymentlinks.models.OrderResponseModel
import com.solvivo.paymentlinks.network.data.dto.request.ConfirmOrderRequestDTO
import com.solvivo.paymentlinks.network.data.dto.request.MetaDataDTO
import com.solvivo.paymentlinks.network.data.dto.response.BootResponseDTO
import com.solvivo.paymentlinks.network.data.dto.response.OrderResponseDTO
import com.solvivo.paymentlinks.plugins.ICheckoutPlugin
import com.solvivo.paymentlinks.usecase.BootUseCase
import com.solvivo.paymentlinks.usecase.OrderValidationUseCase
import com.solvivo.paymentlinks.usecase.UseCaseData
import com.solvivo.paymentlinks.usecase.UseCaseResultFlow
import com.solvivo.paymentlinks.validation.AnalyticHandler
import com.solvivo.paymentlinks.validation.ForegroundServiceReady
import com.solvivo.paymentlinks.validation.validateForegroundServicePermission
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class CheckoutController {
    companion object {
        @JvmField
        @Volatile
        var instance: CheckoutController? = null

        /**
         * Set while a boot runs; both boot results reset it.
         */
        val started = AtomicBoolean(false)

        /**
         * The lock that boot and plugin registration share.
         */
        val registry = Any()

        /**
         * Runs under the companion object's lock, so two concurrent first calls create only one
         * controller; boot only launches a coroutine, so the lock is released before the network
         * request finishes.
         */
        @JvmStatic
        fun initWithContext(
            previousContext: Context,
            checkoutCallback: ICheckoutPurchase
        ): CheckoutController =
            synchronized(this) {
                // A later call returns the existing controller unchanged, ignoring its own context
                // and callback; the first caller's values stay in use.
                instance ?: CheckoutController().also {
                    it.prevContext = previousContext
                    it.checkoutCallback = checkoutCallback
                    instance = it

                    // The instance is stored before boot starts, so getInstance already returns it
                    // while boot is running.
                    boot(it)
                }
            }

        /**
         * Fetches boot.json on the controller's scope; the result reaches [OnBootSuccessReference]
         * or [OnBootFailReference].
         */
        fun boot(controller: CheckoutController) {
            // Each call builds a new use case and flow; nothing here stops two boots from running
            // at once.
            val useCase = BootUseCase()
            val flow = UseCaseResultFlow(useCase.networkRequestFlow(UseCaseData(null, null)), useCase)
            val handlers = EventHandlers<BootResponseDTO>(flow)
            handlers.onLoad = BootRequestLogger
            handlers.onSuccess = OnBootSuccessReference(controller)
            handlers.onError = OnBootFailReference(controller)
            // launchIn returns at once; the flow is collected on the controller's scope, and each
            // emitted state is passed to the handlers in order.
            flow.onEach { handlers.handle(it) }.launchIn(controller.scope)
        }

        @JvmStatic
        fun getInstance(): CheckoutController? = instance

        /**
         * Only clears the reference; the next initWithContext builds a new controller with an
         * empty plugin list and boots again.
         */
        @JvmStatic
        fun destroy() {
            instance = null
        }
    }

    /**
     * Both lateinit fields are set by initWithContext before boot is launched; a controller built
     * any other way throws on first use.
     */
    lateinit var prevContext: Context
    lateinit var checkoutCallback: ICheckoutPurchase
    /**
     * The SupervisorJob keeps one failing collection from cancelling the other jobs on this scope,
     * and the flows are collected on IO threads.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val pluginRegistry = PluginRegistry()
    /**
     * Registration order matters, because lookups return the first plugin of a given type.
     */
    internal val plugins = arrayListOf<ICheckoutPlugin>()

    /**
     * Returns null when no plugin of that type has been registered.
     */
    internal fun findPlugin(pluginType: String): ICheckoutPlugin? {
        return plugins.find { it.type == pluginType }
    }

    /**
     * The returned list is a new copy of the registered types. A type may be added twice;
     * findPlugin and checkCapabilities always pick the first match.
     */
    internal fun registerPlugin(plugin: ICheckoutPlugin): ArrayList<String> {
        // The check looks at the singleton rather than this object, so it only fails when no
        // controller has been initialised at all.
        if (getInstance() == null) {
            throw CheckoutException("Cannot register plugins before SDK init", NullPointerException())
        }

        // The plugin registers itself with the registry before it is listed; if register throws,
        // the plugin is not added.
        plugin.register(pluginRegistry)
        plugins.add(plugin)

        // Example: after registering types "a" and then "b", the call returns ["a", "b"].
        return ArrayList(plugins.map { it.type })
    }

    /**
     * The checkout session token, taken from the checkout URL's path.
     */
    var currentSession: String = ""

    /**
     * Must be set by openCheckout before it is read. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var currentPurchaseId: String

    /**
     * Set while the order of a checkout closed without a return link is being validated.
     */
    @Volatile
    var closeSent = false

    /**
     * Steps run in a fixed order: log, send analytics with the error code, call onPurchaseCanceled
     * or onPurchaseFailed, log the event, clear the session fields and then, only if asked, return
     * to the host screen. Clearing currentPurchaseId also initialises it, so later reads no longer
     * throw.
     */
    fun handleCheckoutError(
        logEvent: LogEvent,
        analyticsEvent: SdkAnalyticsEvent,
        sdkError: SdkError,
        orderModel: OrderResponseModel? = null,
        doCloseCheckout: Boolean = false,
        isCanceled: Boolean = false
    ) {
        Logger.log(tag = "CheckoutController.handleCheckoutError", message = "$sdkError, order: $orderModel")
        AnalyticHandler.sendEvent(analyticsEvent, sdkError.code)
        if (isCanceled) {
            checkoutCallback.onPurchaseCanceled(sdkError, orderModel)
        } else {
            checkoutCallback.onPurchaseFailed(
                sdkError,
                orderModel
            )
        }
        Logger.log(logEvent, sdkError = sdkError)
        currentSession = ""
        currentPurchaseId = ""

        if (doCloseCheckout) {
            Logger.log(tag = "CheckoutController.returnToPreviousActivity", message = "Launching previous activity")
            // The intent targets prevContext's own class with REORDER_TO_FRONT, so an existing
            // instance of that activity in the task is brought forward rather than recreated.
            val intent = Intent(prevContext, prevContext::class.java).apply {
                flags =
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            }
            prevContext.startActivity(intent)
        }
    }

    /**
     * A null error becomes UnknownError for both the log text and the callback. Because isCanceled
     * keeps its default, the host gets onPurchaseFailed while analytics records the status
     * CANCELED, and the checkout is always closed.
     */
    fun handleCancelSessionFail(sdkError: InternalSdkError?, orderModel: OrderResponseModel?) {
        Logger.log(tag = "CheckoutController.handleCancelSessionFail", message = "$sdkError")
        handleCheckoutError(
            LogEvent.LogOrderValidationCallbackFailError(
                (sdkError?.type ?: SdkError.UnknownError).message
            ),
            SdkAnalyticsEvent.EventPaymentStatus(currentPurchaseId, SdkAnalyticsEvent.PaymentStatus.CANCELED),
            sdkError?.type ?: SdkError.UnknownError,
            orderModel,
            true
        )
    }

    /**
     * Analytics and the callback read currentPurchaseId before it is cleared, so this needs an
     * open checkout; otherwise the read throws.
     */
    fun handleCheckoutSuccess(orderModel: OrderResponseModel) {
        AnalyticHandler.sendEvent(
            SdkAnalyticsEvent.EventPaymentStatus(currentPurchaseId, SdkAnalyticsEvent.PaymentStatus.SUCCESS),
            null
        )
        Logger.log(tag = "CheckoutController.handleCheckoutSuccess", message = "orderResponse: $orderModel")
        checkoutCallback.onPurchaseSuccess(orderModel)
        currentSession = ""
        currentPurchaseId = ""
    }

    /**
     * Called when the checkout closed without a readable return link: validates the order of the
     * current purchase, once per session until the validation ends.
     */
    fun closeCheckoutSession(reason: Int) {
        // Returns at once while a validation is already marked as sent; this method never sets the
        // flag back to false.
        if (closeSent) return
        closeSent = true
        // Every part of the validation settings is optional, so rate, timeout and retry may be
        // logged as null.
        val orderValidation = ConfigManager.bootResponseDTO?.settings?.network?.orderValidation
        Logger.log(
            LogEvent.LogOrderValidationStart(
                ConfigManager.configModel,
                orderValidation?.rate,
                orderValidation?.timeout,
                orderValidation?.retry
            )
        )
        val sessionInfo = ConfigManager.sessionInfoModel
        // Reads currentPurchaseId, so it throws unless a checkout was opened or a handler has
        // cleared it. A missing customer id is sent as an empty string.
        val request = ConfirmOrderRequestDTO(purchaseId = currentPurchaseId, playerId = sessionInfo.customerId ?: "")
        // A missing engine version is sent as an empty string.
        val metaData = MetaDataDTO(
            platform = "android",
            sdkV = sessionInfo.engineSdkVersion,
            engineName = sessionInfo.engineName,
            engineVersion = sessionInfo.engineVersion ?: "",
            packageName = ConfigManager.versionInfoModel.packageName
        )
        val useCase = OrderValidationUseCase()
        val flow = UseCaseResultFlow(useCase.networkRequestFlow(UseCaseData(request, metaData)), useCase)
        val handlers = EventHandlers<OrderResponseDTO>(flow)
        handlers.onLoad = CurlCommandLogger
        // The error handler gets the original request so it can use it again. Example: reason 1
        // gives fromDeeplink = true, while reason 0 gives false.
        handlers.onSuccess = OrderValidationHandler(this)
        // Reason 1 is a return link that could not be read.
        handlers.onError = OrderValidationCallback(this, request, fromDeeplink = reason == 1)
        // The method returns before the request finishes; results arrive through the handlers on
        // the IO scope.
        flow.onEach { handlers.handle(it) }.launchIn(scope)
    }

    /**
     * Steps: require a boot response, optionally match the URL, match the purchase id, check
     * browser capability, take the token from the URL path, build the final URL, require https and
     * then start CheckoutActivity. Each failure reports through handleCheckoutError without
     * closing anything.
     */
    fun openCheckout(purchaseId: String, parsedUrl: String, validateParsedUrl: Boolean) {
        Logger.log(LogEvent.LogCheckoutOpen(purchaseId, parsedUrl))

        // This is the only failure that throws instead of reporting through the callback.
        if (ConfigManager.bootResponseDTO == null) {
            throw CheckoutException("Cannot open checkout before init", NullPointerException())
        }

        if (validateParsedUrl) {
            // A null or empty pattern list from boot.json falls back to a pattern that needs a
            // non-whitespace character followed by '#'. Matching finds a pattern anywhere in the
            // string, so a URL ending in "/abc#x" passes and one ending in "/abc" fails.
            val validPatterns =
                (ConfigManager.bootResponseDTO?.validations?.parsedUrl?.ifEmpty { null }
                    ?: listOf("\\S+#")).map { Regex(it) }

            if (!validPatterns.any { it.containsMatchIn(parsedUrl) }) {
                // The session fields are not set yet here; handleCheckoutError still resets them
                // to empty.
                return handleCheckoutError(
                    LogEvent.LogCheckoutInvalidParsedUrl(parsedUrl),
                    SdkAnalyticsEvent.EventCheckoutOpened(purchaseId),
                    SdkError.InvalidArgumentParsedUrl,
                    null,
                    false
                )
            }
        }

        // The fallback pattern accepts any id containing at least one non-whitespace character, so
        // only an empty or all-blank id fails by default.
        val purchaseIdPatterns =
            (ConfigManager.bootResponseDTO?.validations?.purchaseId?.ifEmpty { null }
                ?: listOf("\\S+")).map { Regex(it) }

        // Only the first matching pattern runs the rest of the flow; if none match, the loop ends
        // and the invalid purchase id is reported.
        for (pattern in purchaseIdPatterns) {
            if (pattern.containsMatchIn(purchaseId)) {
                // Runs only after the id has matched. It can throw CheckoutException instead of
                // returning false.
                if (!checkCapabilities()) {
                    // apply is inline, so the return inside it leaves openCheckout itself.
                    SdkError.BrowserDisabledOrNotAvailable.apply {
                        handleCheckoutError(
                            LogEvent.LogCheckoutBrowserCapability(this.message),
                            SdkAnalyticsEvent.EventCheckoutOpened(purchaseId),
                            this,
                            null,
                            false,
                        )
                        return
                    }
                }

                val uri = Uri.parse(parsedUrl)
                // The token is the URL path without its leading slash, cut at the first '#'.
                // Example: the path "/abc123" gives "abc123". A URL with no path reports
                // BrowserCouldNotBeOpened.
                uri.path?.removePrefix("/")?.substringBefore('#')?.let { token ->
                    currentSession = token
                    // Set before the URL is checked; if the https check fails, handleCheckoutError
                    // clears both fields again.
                    currentPurchaseId = purchaseId

                    // With no browser mode type set, an empty browserType is sent.
                    val browserMode: String =
                        ConfigManager.sessionInfoModel.browserModeType?.value
                            ?: ""

                    // Chooses one of three URLs. With useCheckoutWrapper true, it builds the
                    // wrapper URL from the token, the original scheme and authority, the public
                    // key and the last package segment. In webview mode, it adds the query
                    // parameters to the original URL. Otherwise it also adds a redirect URL. Null
                    // values inside the wrapper string become the text "null".
                    val finalUrl =
                        ConfigManager.bootResponseDTO?.settings?.presentation?.takeIf { it.useCheckoutWrapper == true }
                            ?.let {
                                "${ConfigManager.bootResponseDTO?.paths?.wrapperUrl}/" +
                                        "?sessionToken=$token" +
                                        "&url=${uri.scheme}://${uri.authority}" +
                                        "&checkoutToken=${ConfigManager.configModel?.checkoutPublicKey}" +
                                        "&sdkV=1.6.0" +
                                        "&identifier=${ConfigManager.versionInfoModel.packageName.substringAfterLast(".")}" +
                                        "&platform=android" +
                                        "&browserType=${browserMode}"
                            } ?: if (ConfigManager.sessionInfoModel.browserModeType == BrowserMode.BROWSER_MODE_WEBVIEW) {
                            uri.buildUpon()
                                .appendQueryParameter(
                                    "cot",
                                    ConfigManager.configModel?.checkoutPublicKey
                                )
                                .appendQueryParameter("platform", "android")
                                .appendQueryParameter("browserType", browserMode)
                                .build().toString()
                        } else {
                            // For a package "com.example.shop", substringAfterLast gives "shop" as
                            // the redirect scheme's suffix.
                            uri.buildUpon()
                                .appendQueryParameter(
                                    "cot",
                                    ConfigManager.configModel?.checkoutPublicKey
                                )
                                .appendQueryParameter("platform", "android")
                                .appendQueryParameter("browserType", browserMode)
                                .appendQueryParameter(
                                    "redirectUrl",
                                    "acnative-${
                                        ConfigManager.versionInfoModel.packageName.substringAfterLast(
                                            "."
                                        )
                                    }://action"
                                )
                                .build().toString()
                        }

                    if (!URLUtil.isHttpsUrl(finalUrl)) {
                        SdkError.BrowserCouldNotBeOpened.apply {
                            handleCheckoutError(
                                LogEvent.LogCheckoutInvalidFinalUrl(finalUrl),
                                SdkAnalyticsEvent.EventCheckoutOpened(purchaseId),
                                this,
                                null,
                                false,
                            )
                            return
                        }
                    }

                    // The final URL reaches CheckoutActivity under the extra key "url_key";
                    // REORDER_TO_FRONT brings an existing CheckoutActivity forward instead of
                    // stacking a new one.
                    val intent = Intent(prevContext, CheckoutActivity::class.java).apply {
                        putExtra("url_key", finalUrl)
                        addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    }

                    Logger.log(LogEvent.LogCheckoutAboutToOpen(token, finalUrl, browserMode))
                    prevContext.startActivity(intent)
                } ?: run {
                    SdkError.BrowserCouldNotBeOpened.apply {
                        handleCheckoutError(
                            LogEvent.LogCheckoutOpenFailed(this.message),
                            SdkAnalyticsEvent.EventCheckoutOpened(purchaseId),
                            this,
                            null,
                            false,
                        )
                        return
                    }
                }
                // Ends after the first matching pattern, whatever the outcome.
                return
            }
        }
        // Reached only when no purchase id pattern matched.
        SdkError.InvalidArgumentPurchaseId(purchaseId).apply {
            handleCheckoutError(
                LogEvent.LogCheckoutInvalidPurchaseId(purchaseId),
                SdkAnalyticsEvent.EventCheckoutOpened(purchaseId),
                this,
                null,
                false,
            )
        }
    }

    /**
     * Whether the Chrome tab plugin is registered and a browser on the device can show it. A
     * missing plugin counts as incompatible.
     */
    @Throws(CheckoutException::class)
    fun checkCapabilities(): Boolean {
        // Throws before any plugin lookup when no controller is initialised.
        Logger.log(tag = "CheckoutController.checkCapabilities", message = "Checking capabilities")
        if (getInstance() == null) {
            throw CheckoutException("Cannot check capabilities before SDK init", NullPointerException())
        }
        val targetPlugin = findPlugin("plugin_checkout_chrome_tab")

        // Comparing with true turns a missing plugin, a null result, into false.
        val result = targetPlugin?.isCompatible(prevContext) == true
        Logger.log(
            tag = "CheckoutController.isPluginCompatible",
            message = "plugin_checkout_chrome_tab: $result"
        )
        return result
    }

    /**
     * Returns the flag that is in effect afterwards, which can be false even when true was asked
     * for.
     */
    fun setCheckoutServiceMode(isEnabled: Boolean): Boolean {
        Logger.log(tag = "CheckoutController.setCheckoutServiceMode", message = "isEnabled: $isEnabled")
        val currentSessionInfo = ConfigManager.sessionInfoModel

        // apply mutates the sessionInfo object in place; no copy is made. The flag is true only
        // when the caller asks for it and the foreground service can run.
        val updatedSessionInfo = currentSessionInfo.apply {
            // The permission check runs first and is always evaluated, even when isEnabled is
            // false.
            isCheckoutServiceEnabled =
                validateForegroundServicePermission(prevContext) is ForegroundServiceReady
                        && isEnabled
        }

        Logger.log(LogEvent.LogSetCheckoutService(updatedSessionInfo.isCheckoutServiceEnabled))
        return updatedSessionInfo.isCheckoutServiceEnabled
    }

    /**
     * Sets the session's browser mode, internal or external, and returns the mode in effect
     * afterwards. An unknown string leaves the current mode in place; a mode that boot.json
     * enforces wins over the one asked for.
     */
    @Throws(CheckoutException::class)
    fun setBrowserMode(browserMode: String): String {
        // Checks run in order: an enforced mode wins, then an unknown string is ignored, and only
        // then is the requested mode stored. Example: if boot enforces external and internal is
        // asked for, the result is the external value and the session is left unchanged.
        val bootResponse = ConfigManager.bootResponseDTO
            ?: throw CheckoutException("Cannot set browser mode before init", NullPointerException())
        val sessionInfo = ConfigManager.sessionInfoModel
        // When no mode has been stored, the internal default is reported but not written back.
        val currentMode = sessionInfo.browserMode ?: BrowserEnforcement.BROWSER_ENFORCEMENT_INTERNAL
        // Matches the exact, case-sensitive value of an enum entry; any other string gives null.
        val targetMode = BrowserEnforcement.entries.find { it.value == browserMode }
        val enforcedMode = bootResponse.settings.presentation.enforceBrowser

        return when {
            enforcedMode != null -> {
                Logger.log(LogEvent.LogBrowserModeOverride(browserMode, enforcedMode.value))
                enforcedMode.value
            }

            targetMode == null -> {
                Logger.log(LogEvent.LogBrowserModeInvalid(browserMode, currentMode.value))
                currentMode.value
            }

            else -> {
                sessionInfo.browserMode = targetMode
                Logger.log(LogEvent.LogBrowserMode(targetMode.value))
                targetMode.value
            }
        }
    }
}
