/*
 * Defines a closed set of log events. Each subclass fixes a message template, an optional external
 * message, a numeric severity and named data values built from its constructor arguments. Subclass
 * constructors encode their arguments with kotlinx.serialization's Json into JsonElement pairs and
 * pass them to the base vararg. A nullable input becomes a null entry rather than being dropped,
 * so every value keeps its position. getDevMessage then fills the template's format specifiers
 * from those values in order and ignores the keys. The severities used across the subclasses run
 * from 1 to 4.
 */
package com.solvivo.paymentlinks.constants

import com.solvivo.paymentlinks.models.ConfigModel
import com.solvivo.paymentlinks.models.OrderResponseModel
import com.solvivo.paymentlinks.network.data.dto.response.OrderResponseDTO
import com.solvivo.paymentlinks.plugins.DeeplinkOrderResponse
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.encodeToJsonElement

/**
 * devMessageFormat is private, so callers see it only through getDevMessage, while extMessage,
 * severity and data are public. data may hold null entries, and no subclass passes more than four
 * pairs.
 */
@Suppress("ClassName")
sealed class LogEvent(
    private val devMessageFormat: String? = null,
    val extMessage: String? = null,
    val severity: Int,
    vararg val data: Pair<String, JsonElement>?
) {
    /**
     * Maps each data entry to its value, keeping null for a null entry, and spreads the values as
     * format arguments, so the nth specifier receives the nth value and the keys play no part. A
     * null template returns null without formatting. String.format ignores extra arguments and
     * prints a null argument as "null". A JSON string value prints with its quotes:
     * LogCheckoutInvalidPurchaseId("p1") yields PurchaseId is not valid: "p1". Each template must
     * therefore have no more specifiers than its data has entries.
     */
    open fun getDevMessage(): String? = devMessageFormat?.format(*data.map { it?.second }.toTypedArray())

    /**
     * The single errorMessage value fills the one %s.
     */
    data class LogBootCallbackFail(val errorMessage: String) :
        LogEvent(
            devMessageFormat = "Initialization failed: %s",
            extMessage = null,
            severity = 2,
            "errorMessage" to Json.encodeToJsonElement(errorMessage)
        )

    /**
     * With no data and no specifiers in the template, getDevMessage returns the text unchanged,
     * and extMessage carries the same text.
     */
    data object LogBootCallbackSuccess :
        LogEvent(
            devMessageFormat = "Initialization success",
            extMessage = "Initialization success",
            severity = 4
        )

    /**
     * When configModel is null the vararg still receives a null entry, so the dev message reads
     * Initializing: null. Otherwise the encoded model's JSON text is inserted.
     */
    data class LogBootConfig(val configModel: ConfigModel?) :
        LogEvent(
            devMessageFormat = "Initializing: %s",
            extMessage = null,
            severity = 4,
            configModel?.let { "configModel" to Json.encodeToJsonElement(it) }
        )

    /**
     * Both entries keep their positions even when configModel is null. The first %s then prints
     * null and the second still gets the quoted errorMessage, as in ...configuration: null.
     * Reason: "bad key".
     */
    data class LogBootConfigFail(val configModel: ConfigModel?, val errorMessage: String) :
        LogEvent(
            devMessageFormat = "Initialization failed due to an incorrect configuration: %s. Reason: %s",
            extMessage = null,
            severity = 3,
            configModel?.let { "configModel" to Json.encodeToJsonElement(it) },
            "errorMessage" to Json.encodeToJsonElement(errorMessage)
        )

    /**
     * extMessage is left at its null default, so only the dev message has text.
     */
    data object LogBootFailInProgress :
        LogEvent(
            devMessageFormat = "SDK initialization failed, due to another init already in progress.",
            severity = 3
        )

    /**
     * The template is passed positionally as the first constructor argument, and the url value
     * fills the %s with surrounding quotes.
     */
    data class LogBootRequest(val url: String) :
        LogEvent(
            "Initialization request: %s",
            extMessage = null,
            severity = 4,
            "url" to Json.encodeToJsonElement(url)
        )

    /**
     * Has the same shape as LogBootRequest but severity 2, and the single value it carries is the
     * error message.
     */
    data class LogBootResponseFail(val errorMessage: String) :
        LogEvent(
            "Initialization response: %s",
            extMessage = null,
            severity = 2,
            "errorMessage" to Json.encodeToJsonElement(errorMessage)
        )

    // boot browser
    data class LogBrowserMode(val browserMode: String) :
        LogEvent(
            "Browser mode resolved to %s.",
            "Browser mode resolved.",
            4,
            "mode" to Json.encodeToJsonElement(browserMode)
        )

    /**
     * The two specifiers take the values in order, so givenMode appears first and resolvedMode
     * second. For example, given "x" and resolved "y", it prints Unrecognized browserMode = "x",
     * Browser mode defaulting to "y" browser. The data key given_mode is in snake case, unlike
     * most keys here.
     */
    data class LogBrowserModeInvalid(val givenMode: String, val resolvedMode: String) :
        LogEvent(
            "Unrecognized browserMode = %s, Browser mode defaulting to %s browser.",
            "Unrecognized mode. Browser mode defaulting.",
            3,
            "given_mode" to Json.encodeToJsonElement(givenMode),
            "mode" to Json.encodeToJsonElement(resolvedMode)
        )

    /**
     * %2$s takes the second data value, the resolved mode.
     */
    data class LogBrowserModeOverride(val givenMode: String, val resolvedMode: String) :
        LogEvent(
            "Browser mode resolved to %2\$s due to system override.",
            "Browser mode resolved. Defaults to system override.",
            3,
            "given_mode" to Json.encodeToJsonElement(givenMode),
            "mode" to Json.encodeToJsonElement(resolvedMode)
        )

    // boot browser end

    data class LogCheckoutAboutToOpen(val session: String, val url: String, val browserMode: String) :
        LogEvent(
            devMessageFormat = "Checkout about to open: Session: %s, Url: %s, BrowserType: %s",
            extMessage = "Checkout about to open",
            severity = 4,
            "session" to Json.encodeToJsonElement(session),
            "url" to Json.encodeToJsonElement(url),
            "browserMode" to Json.encodeToJsonElement(browserMode)
        )

    /**
     * The template has no specifier, so errorMessage travels only in data. String.format ignores
     * the extra argument, leaving the message out of the dev text.
     */
    data class LogCheckoutBrowserCapability(
        val errorMessage: String
    ) : LogEvent(
        devMessageFormat = "Unable to open checkout",
        extMessage = "Unable to open checkout",
        severity = 2,
        "errorMessage" to Json.encodeToJsonElement(errorMessage)
    )

    /**
     * Only the dev template is formatted by getDevMessage. extMessage is exposed exactly as
     * written, %s included.
     */
    data class LogCheckoutDeeplinkCallbackError(val errorMessage: String) :
        LogEvent(
            devMessageFormat = "Order validation: %s",
            extMessage = "Order validation: %s",
            severity = 2,
            "errorMessage" to Json.encodeToJsonElement(errorMessage),
        )

    /**
     * The template is just %s, so the dev message is the quoted errorMessage alone. Severity is 4
     * here, while the Error variant above uses 2.
     */
    data class LogCheckoutDeeplinkCallbackFail(val errorMessage: String) :
        LogEvent(
            devMessageFormat = "%s",
            extMessage = "%s",
            severity = 4,
            "errorMessage" to Json.encodeToJsonElement(errorMessage),
        )

    /**
     * The OrderResponseModel is encoded to a JSON element, and its JSON text follows the words
     * Purchase success: in the dev message.
     */
    data class LogCheckoutDeeplinkCallbackSuccess(val orderResponse: OrderResponseModel) :
        LogEvent(
            devMessageFormat = "Purchase success: %s",
            extMessage = "Purchase success",
            severity = 4,
            "orderResponse" to Json.encodeToJsonElement(orderResponse),
        )

    /**
     * Carries no data, and both messages are fixed text.
     */
    data object LogCheckoutDeeplinkParseFail :
        LogEvent(
            devMessageFormat = "Could not parse deeplink",
            extMessage = "Could not parse deeplink",
            severity = 3
        )

    /**
     * With a null template, getDevMessage returns null, so this event carries only extMessage and
     * the encoded deeplink response.
     */
    data class LogCheckoutDeeplinkParsed(val orderResponse: DeeplinkOrderResponse) :
        LogEvent(
            devMessageFormat = null,
            extMessage = "Deeplink parsed",
            severity = 4,
            "orderResponse" to Json.encodeToJsonElement(orderResponse)
        )

    /**
     * Has no data and no extMessage, and only the fixed dev message is set.
     */
    data object LogCheckoutDeeplinkParsing :
        LogEvent(
            devMessageFormat = "Parsing message",
            severity = 4
        )

    /**
     * The received deeplink string is inserted quoted into the dev message, and there is no
     * external message.
     */
    data class LogCheckoutDeeplinkReceived(val deeplink: String) :
        LogEvent(
            devMessageFormat = "Deeplink received: %s",
            extMessage = null,
            severity = 4,
            "deeplink" to Json.encodeToJsonElement(deeplink)
        )

    /**
     * Both messages are the same fixed text and there is no data. The permission event below
     * differs only in its wording.
     */
    data object LogCheckoutForegroundServiceManifest :
        LogEvent(
            devMessageFormat = "Could not start foreground service. Manifest declaration not found",
            extMessage = "Could not start foreground service. Manifest declaration not found",
            severity = 3
        )

    data object LogCheckoutForegroundServicePermission :
        LogEvent(
            devMessageFormat = "Could not start foreground service. Permission not found",
            extMessage = "Could not start foreground service. Permission not found",
            severity = 3
        )
    data object LogCheckoutForegroundServiceStart :
        LogEvent(
            devMessageFormat = "Foreground service started",
            extMessage = "Foreground service started",
            severity = 4
        )
    /**
     * hadTimeout is recorded only in data. The template has no specifier, so the dev message is
     * identical whether the value is true or false.
     */
    data class LogCheckoutForegroundServiceStop(val hadTimeout: Boolean) :
        LogEvent(
            devMessageFormat = "Foreground service stopped",
            extMessage = "Foreground service stopped",
            severity = 4,
            "hadTimeout" to Json.encodeToJsonElement(hadTimeout)
        )

    /**
     * Has no data and no external message, and the text points the developer to openCheckout.
     */
    data object LogCheckoutInvalidCustomerId :
        LogEvent(
            devMessageFormat = "Customer ID is missing. Provide a valid Customer ID in openCheckout",
            severity = 3
        )

    /**
     * Stores finalUrl under the key parsedUrl rather than finalUrl, the same key that
     * LogCheckoutInvalidParsedUrl uses.
     */
    data class LogCheckoutInvalidFinalUrl(val finalUrl: String) :
        LogEvent(
            devMessageFormat = "Could not open checkout - Parsed URL invalid: %s",
            extMessage = "Could not open checkout - Parsed URL invalid",
            severity = 2,
            "parsedUrl" to Json.encodeToJsonElement(finalUrl),
        )

    /**
     * Uses severity 3 and no extMessage, unlike the final-URL event above, which uses severity 2
     * with an external message.
     */
    data class LogCheckoutInvalidParsedUrl(val parsedUrl: String) :
        LogEvent(
            devMessageFormat = "Parsed URL is not valid: %s",
            extMessage = null,
            severity = 3,
            "parsedUrl" to Json.encodeToJsonElement(parsedUrl)
        )

    data class LogCheckoutInvalidPurchaseId(val purchaseId: String) :
        LogEvent(
            devMessageFormat = "PurchaseId is not valid: %s",
            extMessage = null,
            severity = 3,
            "purchaseId" to Json.encodeToJsonElement(purchaseId)
        )

    /**
     * Carries two values, but the template has one %s. Only purchaseId appears in the dev message,
     * as in Open checkout: "p1", while parsedUrl stays in data.
     */
    data class LogCheckoutOpen(val purchaseId: String, val parsedUrl: String) :
        LogEvent(
            devMessageFormat = "Open checkout: %s",
            extMessage = "Open checkout",
            severity = 4,
            "purchaseId" to Json.encodeToJsonElement(purchaseId),
            "parsedUrl" to Json.encodeToJsonElement(parsedUrl),
        )

    data class LogCheckoutOpenFailed(val errorMessage: String) :
        LogEvent(
            devMessageFormat = "Could not open checkout: %s",
            extMessage = "Could not open checkout",
            severity = 2,
            "errorMessage" to Json.encodeToJsonElement(errorMessage),
        )
    /**
     * Severity 1 is the lowest value used in this hierarchy. With no template, getDevMessage
     * returns null, and the crash text travels only in data.
     */
    data class LogCrashData(val crashLogs: String) :
        LogEvent(
            devMessageFormat = null,
            extMessage = "Fatal error occurred",
            severity = 1,
            "crashLogs" to Json.encodeToJsonElement(crashLogs)
        )

    /**
     * Shares its extMessage and errorMessage key with LogOrderValidationCallbackFailStatus below.
     * Only the severity differs: 2 here and 4 there.
     */
    data class LogOrderValidationCallbackFailError(val errorMessage: String) :
        LogEvent(
            devMessageFormat = null,
            extMessage = "Order validation failed",
            severity = 2,
            "errorMessage" to Json.encodeToJsonElement(errorMessage)
        )

    data class LogOrderValidationCallbackFailStatus(val errorMessage: String) :
        LogEvent(
            devMessageFormat = null,
            extMessage = "Order validation failed",
            severity = 4,
            "errorMessage" to Json.encodeToJsonElement(errorMessage)
        )

    /**
     * The three values fill the three specifiers in declaration order. The value under the key
     * session is labelled sessionToken in the text, and the two charge events below follow the
     * same pattern.
     */
    data class LogOrderValidationChargeCancel(
        val purchaseId: String,
        val orderId: String,
        val session: String
    ) : LogEvent(
        devMessageFormat = "Canceled. purchaseId: %s, orderId: %s, sessionToken: %s",
        extMessage = "Canceled",
        severity = 4,
        "purchaseId" to Json.encodeToJsonElement(purchaseId),
        "orderId" to Json.encodeToJsonElement(orderId),
        "session" to Json.encodeToJsonElement(session)
    )

    data class LogOrderValidationChargeFail(
        val purchaseId: String,
        val orderId: String,
        val session: String
    ): LogEvent(
        devMessageFormat = "Charge fail. purchaseId: %s, orderId: %s, sessionToken: %s",
        extMessage = "Charge failed",
        severity = 4,
        "purchaseId" to Json.encodeToJsonElement(purchaseId),
        "orderId" to Json.encodeToJsonElement(orderId),
        "session" to Json.encodeToJsonElement(session)
    )

    data class LogOrderValidationChargeSucceed(
        val purchaseId: String,
        val orderId: String,
        val session: String
    ) : LogEvent(
        devMessageFormat = "Charge success. purchaseId: %s, orderId: %s, sessionToken: %s",
        extMessage = "Charge success",
        severity = 4,
        "purchaseId" to Json.encodeToJsonElement(purchaseId),
        "orderId" to Json.encodeToJsonElement(orderId),
        "session" to Json.encodeToJsonElement(session)
    )

    /**
     * Sets only extMessage and the curl text in data, so getDevMessage returns null.
     */
    data class LogOrderValidationRequest(val curl: String) :
        LogEvent(
            devMessageFormat = null,
            extMessage = "Order validation request",
            severity = 4,
            "curl" to Json.encodeToJsonElement(curl)
        )

    /**
     * Encodes the OrderResponseDTO directly, which requires Json to have a serializer for it.
     * There is no dev message.
     */
    data class LogOrderValidationResponse(val orderResponse: OrderResponseDTO) :
        LogEvent(
            devMessageFormat = null,
            extMessage = "Order validation response",
            severity = 4,
            "orderResponse" to Json.encodeToJsonElement(orderResponse)
        )

    /**
     * The errorMessage fills the dev template, while extMessage stays a fixed text without it.
     */
    data class LogOrderValidationResponseFail(val errorMessage: String) :
        LogEvent(
            devMessageFormat = "Order validation failed: %s",
            extMessage = "Order validation failed",
            severity = 3,
            "errorMessage" to Json.encodeToJsonElement(errorMessage)
        )

    /**
     * extMessage repeats the template with its %s, and getDevMessage does not fill it.
     */
    data class LogOrderValidationResponseNotFound(val purchaseId: String) :
        LogEvent(
            devMessageFormat = "Purchase does not exist or cannot be found: %s",
            extMessage = "Purchase does not exist or cannot be found: %s",
            severity = 4,
            "purchaseId" to Json.encodeToJsonElement(purchaseId)
        )

    /**
     * Has the same three values and ordering as the charge events, but severity 2.
     */
    data class LogOrderValidationResponseTimeout(
        val purchaseId: String,
        val orderId: String,
        val session: String
    ) : LogEvent(
        devMessageFormat = "Validation timeout reached. purchaseId: %s, orderId: %s, sessionToken: %s",
        extMessage = "Validation timeout reached",
        severity = 2,
        "purchaseId" to Json.encodeToJsonElement(purchaseId),
        "orderId" to Json.encodeToJsonElement(orderId),
        "session" to Json.encodeToJsonElement(session)
    )

    /**
     * Each null argument becomes a null entry, so data always has four slots in this order.
     * Because the template has no specifier, none of them reaches the dev message. With rate 2,
     * timeout null and count 5, data holds a config pair or null, then rate 2, then null, then
     * count 5.
     */
    data class LogOrderValidationStart(
        val configModel: ConfigModel?,
        val rate: Int?,
        val timeout: Int?,
        val count: Int?
    ) : LogEvent(
        devMessageFormat = "Checkout closed. Validating order",
        extMessage = "Checkout closed. Validating order",
        severity = 4,
        configModel?.let { "configModel" to Json.encodeToJsonElement(it) },
        rate?.let { "rate" to Json.encodeToJsonElement(it) },
        timeout?.let { "timeout" to Json.encodeToJsonElement(it) },
        count?.let { "count" to Json.encodeToJsonElement(it) },
    )

    /**
     * An Int encodes to a JSON number, which prints without quotes: count 3 gives Polling. retry:
     * 3.
     */
    data class LogPolling(val count: Int) :
        LogEvent(
            devMessageFormat = "Polling. retry: %s",
            extMessage = null,
            severity = 4,
            "count" to Json.encodeToJsonElement(count)
        )

    /**
     * A Boolean encodes to a JSON boolean, so true prints as CheckoutService set. isEnabled: true.
     */
    data class LogSetCheckoutService(val isEnabled: Boolean) :
        LogEvent(
            devMessageFormat = "CheckoutService set. isEnabled: %s",
            extMessage = null,
            severity = 4,
            "isEnabled" to Json.encodeToJsonElement(isEnabled)
        )
}
