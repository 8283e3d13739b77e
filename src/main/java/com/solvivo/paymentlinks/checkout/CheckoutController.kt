package com.solvivo.paymentlinks.checkout

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.URLUtil
import com.solvivo.paymentlinks.CheckoutActivity
import com.solvivo.paymentlinks.Logger
import com.solvivo.paymentlinks.config.ConfigManager
import com.solvivo.paymentlinks.constants.BrowserMode
import com.solvivo.paymentlinks.constants.LogEvent
import com.solvivo.paymentlinks.constants.SdkAnalyticsEvent
import com.solvivo.paymentlinks.constants.SdkError
import com.solvivo.paymentlinks.interfaces.ICheckoutPurchase
import com.solvivo.paymentlinks.utils.AnalyticsTracker
import com.solvivo.paymentlinks.utils.CheckoutServiceDetector
import com.solvivo.paymentlinks.utils.CheckoutServiceImpl
import com.solvivo.paymentlinks.call.CallHandler
import com.solvivo.paymentlinks.service.BootRequestService
import com.solvivo.paymentlinks.service.BootRequestServiceImpl
import com.solvivo.paymentlinks.models.BootLogModel
import com.solvivo.paymentlinks.models.InternalSdkError
import com.solvivo.paymentlinks.models.OrderResponseModel
import com.solvivo.paymentlinks.network.data.dto.request.BootRequestDTO
import com.solvivo.paymentlinks.plugins.ICheckoutPlugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.util.Locale

internal class CheckoutController {
    companion object {
        @Volatile
        private var instance: CheckoutController? = null

        @JvmStatic
        fun initWithContext(
            previousContext: Context,
            checkoutCallback: ICheckoutPurchase
        ): CheckoutController =
            synchronized(this) {
                // Only the first call builds and boots a controller. Later calls return the
                // existing instance and ignore their context and callback until destroy() clears
                // it.
                instance ?: CheckoutController().also {
                    it.prevContext = previousContext
                    it.checkoutCallback = checkoutCallback
                    instance = it

                    // Boot runs while the lock is held, but the call is handed to the controller's
                    // own IO scope, so its success or failure blocks run later.
                    boot(it)
                }
            }

        private fun boot(controller: CheckoutController) {
            val bootService: BootRequestService = BootRequestServiceImpl()
            // The sdkVersion literal here and sdkV in the wrapper URL are separate literals and
            // must be kept matching by hand.
            val requestDto = BootRequestDTO(
                env = ConfigManager.configModel?.environment,
                locale = Locale.getDefault().toString(),
                customerUuid = ConfigManager.sessionInfo.customerId,
                deviceId = ConfigManager.deviceInfo().deviceId,
                screenInfo = ConfigManager.deviceInfo().screenInfoModel.screenInfo,
                deviceModel = ConfigManager.deviceInfo().deviceModel,
                deviceManufacturer = ConfigManager.deviceInfo().deviceManufacturer,
                packageName = controller.prevContext.packageName,
                sdkVersion = "Android 1.6.0",
                engineName = ConfigManager.sessionInfo.engineName,
                client = "Android",
                schema = "2"
            )

            val call = bootService.buildBootCall(requestDto)

            CallHandler(call).apply {
                onStart = NoOpBlock

                onSuccess = BootSuccessBlock(controller)

                onFailure = BootFailureBlock(controller)
            }.execute(controller.scope)
        }

        @JvmStatic
        fun getInstance(): CheckoutController? = instance

        @JvmStatic
        fun destroy() {
            // This only drops the reference. The next initWithContext builds a fresh controller
            // and boots again.
            instance = null
        }
    }

    private lateinit var prevContext: Context
    private lateinit var checkoutCallback: ICheckoutPurchase
    /**
     * With SupervisorJob, one failing child coroutine does not cancel its siblings or the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val pluginRegistry = PluginRegistry()
    internal val plugins = arrayListOf<ICheckoutPlugin>()

    internal fun getPlugin(pluginType: String): ICheckoutPlugin? {
        return plugins.find { it.getType() == pluginType }
    }

    /**
     * The returned list is a new copy of the registered types. A type may be added twice;
     * getPlugin and checkCapabilities always pick the first match.
     */
    internal fun registerPlugin(plugin: ICheckoutPlugin): ArrayList<String> {
        if (getInstance() == null) {
            throw SdkInitException("Cannot register plugins before SDK init", NullPointerException())
        }

        plugin.register(pluginRegistry)
        plugins.add(plugin)

        return ArrayList(plugins.map { it.getType() })
    }

    private var sessionToken: String? = null

    /**
     * Must be set by openCheckout before getCurrentPurchaseId is read. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var currentPurchaseId: String

    fun handleCheckoutError(
        logEvent: LogEvent,
        analyticsEvent: SdkAnalyticsEvent,
        sdkError: SdkError,
        orderResponse: OrderResponseModel?,
        isFinishedActivity: Boolean
    ) {
        Logger.log(tag = "CheckoutController.handleCheckoutError", message = "$sdkError, order: $orderResponse")
        AnalyticsTracker.track(analyticsEvent, sdkError.code)
        checkoutCallback.onPurchaseFailed(
            sdkError,
            orderResponse
        )
        Logger.log(logEvent, sdkError = sdkError)
        // Clearing to "" rather than null also leaves currentPurchaseId initialised for later
        // reads.
        sessionToken = ""
        currentPurchaseId = ""

        if (isFinishedActivity) {
            Logger.log(tag = "CheckoutController.returnToPreviousActivity", message = "Launching previous activity")
            // REORDER_TO_FRONT brings the caller's activity forward if it is already in the task,
            // instead of stacking a new copy.
            val intent = Intent(prevContext, prevContext::class.java).apply {
                flags =
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            }
            prevContext.startActivity(intent)
        }
    }

    fun onCancelSessionFail(error: InternalSdkError?, orderResponse: OrderResponseModel?) {
        Logger.log(tag = "CheckoutController.onCancelSessionFail", message = "$error")
        handleCheckoutError(
            LogEvent.LogOrderValidationCallbackFailError(
                (error?.type ?: SdkError.UnknownError).message
            ),
            SdkAnalyticsEvent.EventPaymentStatus(getCurrentPurchaseId(), SdkAnalyticsEvent.PaymentStatus.CANCELED),
            error?.type ?: SdkError.UnknownError,
            orderResponse,
            true
        )
    }

    fun handleCheckoutSuccess(orderResponse: OrderResponseModel) {
        AnalyticsTracker.track(
            SdkAnalyticsEvent.EventPaymentStatus(getCurrentPurchaseId(), SdkAnalyticsEvent.PaymentStatus.SUCCESS),
            null
        )
        Logger.log(tag = "CheckoutController.handleCheckoutSuccess", message = "orderResponse: $orderResponse")
        checkoutCallback.onPurchaseSuccess(orderResponse)
        sessionToken = ""
        currentPurchaseId = ""
    }

    fun openCheckout(purchaseId: String, parsedUrl: String, validateParsedUrl: Boolean) {
        Logger.log(LogEvent.LogCheckoutOpen(purchaseId, parsedUrl))

        if (ConfigManager.bootResponse == null) {
            throw SdkInitException("Cannot open checkout before init", NullPointerException())
        }

        if (validateParsedUrl) {
            val validPatterns =
                (ConfigManager.bootResponse?.validations?.parsedUrl?.ifEmpty { null }
                    ?: listOf("\\S+#")).map { Regex(it) }

            if (!validPatterns.any { it.containsMatchIn(parsedUrl) }) {
                return handleCheckoutError(
                    LogEvent.LogCheckoutInvalidUrl(parsedUrl),
                    SdkAnalyticsEvent.EventCheckoutOpened(purchaseId),
                    SdkError.InvalidArgumentParsedUrl,
                    null,
                    false
                )
            }
        }

        // The default pattern matches any string holding at least one non-space character. An
        // empty or all-space id falls through to InvalidArgumentPurchaseId.
        val purchaseIdPatterns =
            (ConfigManager.bootResponse?.validations?.purchaseId?.ifEmpty { null }
                ?: listOf("\\S+")).map { Regex(it) }

        // The first matching pattern decides the whole outcome and the method returns; later
        // patterns are never tried.
        for (pattern in purchaseIdPatterns) {
            if (pattern.containsMatchIn(purchaseId)) {
                // Runs only after the id has matched. It can throw SdkInitException or
                // TypeNotPresentException instead of returning false.
                if (!checkCapabilities()) {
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
                uri.path?.removePrefix("/")?.substringBefore('#')?.let { token ->
                    sessionToken = token
                    currentPurchaseId = purchaseId

                    val browserMode: String =
                        ConfigManager.bootResponse?.settings?.presentation?.browserMode?.type
                            ?: ""

                    // The wrapper branch wins whenever useCheckoutWrapper is true. It is built by
                    // plain concatenation, and identifier is the last package segment, so
                    // "com.example.game" gives "game". A null wrapperUrl yields a string starting
                    // with "null/", which fails the https check.
                    val finalUrl =
                        ConfigManager.bootResponse?.settings?.presentation?.takeIf { it.useCheckoutWrapper == true }
                            ?.let {
                                "${ConfigManager.bootResponse?.paths?.wrapperUrl}/" +
                                        "?sessionToken=$token" +
                                        "&url=${uri.scheme}://${uri.authority}" +
                                        "&checkoutToken=${ConfigManager.configModel?.checkoutPublicKey}" +
                                        "&sdkV=1.6.0" +
                                        "&identifier=${ConfigManager.versionInfoModel.packageName.substringAfterLast(".")}" +
                                        "&platform=android" +
                                        "&browserType=${browserMode}"
                            } ?: if (ConfigManager.isWebViewEnabled()) {
                            // The WebView path adds no redirectUrl.
                            uri.buildUpon()
                                .appendQueryParameter(
                                    "cot",
                                    ConfigManager.configModel?.checkoutPublicKey
                                )
                                .appendQueryParameter("platform", "android")
                                .appendQueryParameter("browserType", browserMode)
                                .build().toString()
                        } else {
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

                    // Every branch must end in an https URL, or no activity is started.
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

                    // CheckoutActivity reads the URL under "url_key". REORDER_TO_FRONT reuses a
                    // running checkout activity.
                    val intent = Intent(prevContext, CheckoutActivity::class.java).apply {
                        putExtra("url_key", finalUrl)
                        addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    }

                    var logMode = ""
                    ConfigManager.bootResponse?.settings?.presentation?.browserMode?.type?.let {
                        logMode = it
                    }
                    Logger.log(LogEvent.LogCheckoutAboutToOpen(token, finalUrl, logMode))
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
                return
            }
        }
        // Reached only when no purchase-id pattern matched.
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
     * The mode is resolved inside the find lambda. With no plugins registered it is never
     * evaluated, nothing is thrown, and the result is false.
     */
    @Throws(SdkInitException::class)
    fun checkCapabilities(): Boolean {
        Logger.log(tag = "CheckoutController.checkCapabilities", message = "Checking capabilities")
        val targetPlugin = plugins.find {
            it.getType() ==
                    when {
                        getInstance() == null -> throw SdkInitException(
                            "Cannot get browser mode before SDK init",
                            NullPointerException()
                        )

                        // Order matters. External beats WebView, and WebView enabled beats
                        // CCT/TWA. Any other mode with WebView disabled, such as the WebView mode
                        // itself, throws TypeNotPresentException.
                        ConfigManager.bootResponse?.settings?.presentation?.browserMode == BrowserMode.BROWSER_MODE_EXTERNAL ->
                            "plugin_checkout_external"

                        ConfigManager.isWebViewEnabled() -> {
                            "plugin_checkout_webview"
                        }

                        ConfigManager.bootResponse?.settings?.presentation?.browserMode == BrowserMode.BROWSER_MODE_CCT ||
                                ConfigManager.bootResponse?.settings?.presentation?.browserMode == BrowserMode.BROWSER_MODE_TWA ->
                            "plugin_checkout_chrome_tab"

                        else -> throw TypeNotPresentException(
                            BrowserMode::class.java.name,
                            Throwable(
                                "Unknown browserMode: ${ConfigManager.bootResponse?.settings?.presentation?.browserMode}"
                            )
                        )
                    }
        }


        // A missing plugin counts as incompatible.
        val result = targetPlugin?.isCompatible(prevContext) == true
        Logger.log(
            tag = "CheckoutController.isPluginCompatible",
            message = "${ConfigManager.bootResponse?.settings?.presentation?.browserMode}: $result"
        )
        return result
    }

    fun setCheckoutServiceMode(isEnabled: Boolean): Boolean {
        Logger.log(tag = "CheckoutController.setCheckoutServiceMode", message = "isEnabled: $isEnabled")
        val currentSessionInfo = ConfigManager.sessionInfo

        // apply mutates the sessionInfo object in place; no copy is made. The flag is true only
        // when the caller asks for it and the detector returns CheckoutServiceImpl.
        val updatedSdkInstance = currentSessionInfo.apply {
            isCheckoutServiceEnabled =
                CheckoutServiceDetector.detect(prevContext) is CheckoutServiceImpl
                        && isEnabled
        }

        Logger.log(LogEvent.LogSetCheckoutService(updatedSdkInstance.isCheckoutServiceEnabled))
        return updatedSdkInstance.isCheckoutServiceEnabled
    }

    fun getCurrentPurchaseId(): String = currentPurchaseId

    /**
     * Returns the mode in effect afterwards. An unknown string, an unsupported mode or an
     * overriding config leaves the current mode in place and returns its type.
     */
    @Throws(SdkInitException::class)
    fun setBrowserMode(browserMode: String): String {
        val oldBootResponse = ConfigManager.bootResponse
            ?: throw SdkInitException("Cannot set browser mode before init", NullPointerException())

        val targetMode: BrowserMode? =
            BrowserMode.entries.find { it.type == browserMode }

        // A config that overrides the browser mode keeps its own mode
        if (!oldBootResponse.settings.presentation.overrideConfig) {
            val isModeSupported = when (targetMode) {
                BrowserMode.BROWSER_MODE_CCT, BrowserMode.BROWSER_MODE_TWA -> {
                    // A mode is accepted only if its plugin has been registered; CCT and TWA share
                    // the chrome-tab plugin.
                    plugins.any { it.getType() == "plugin_checkout_chrome_tab" }
                }

                BrowserMode.BROWSER_MODE_EXTERNAL -> plugins.any { it.getType() == "plugin_checkout_external" }

                BrowserMode.BROWSER_MODE_WEBVIEW -> plugins.any { it.getType() == "plugin_checkout_webview" }

                else -> false
            }

            Logger.log(
                tag = "CheckoutController.isBrowserModeSupported",
                message = "$targetMode supported: $isModeSupported"
            )

            if (isModeSupported) {
                // targetMode is non-null here, since every null case is unsupported. The fallback
                // only satisfies the type.
                return targetMode?.let {
                    val copiedBootResponse = oldBootResponse.copy(
                        settings = oldBootResponse.settings.copy(
                            presentation = oldBootResponse.settings.presentation.copy(
                                browserMode = targetMode
                            )
                        )
                    )

                    // The boot response is replaced by a copy with only the browser mode changed.
                    ConfigManager.bootResponse = copiedBootResponse

                    // The log model is rebuilt from the copy so it matches the new boot response.
                    ConfigManager.bootLogModel = BootLogModel(
                        copiedBootResponse.paths.logUrl,
                        copiedBootResponse.paths.eventsUrl,
                        copiedBootResponse.settings.logs.severity
                    )

                    Logger.log(LogEvent.LogSetBrowserMode(browserMode))
                    browserMode
                } ?: oldBootResponse.settings.presentation.browserMode.type
            }
        }
        return oldBootResponse.settings.presentation.browserMode.type
    }
}
