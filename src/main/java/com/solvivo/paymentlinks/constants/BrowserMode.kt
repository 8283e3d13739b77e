/*
 * Lists the four ways the checkout page can be shown; each entry's serialized name equals its
 * value, so JSON and intent strings resolve to the same entry.
 */
package com.solvivo.paymentlinks.constants

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * How the checkout page is shown. [value] is the string used in intents, queries and boot.json.
 */
@Serializable
enum class BrowserMode(val value: String) {
    @SerialName("cct") BROWSER_MODE_CCT("cct"),
    @SerialName("twa") BROWSER_MODE_TWA("twa"),
    @SerialName("external") BROWSER_MODE_EXTERNAL("external"),
    @SerialName("webview") BROWSER_MODE_WEBVIEW("webview"),
}
