/*
 * Serializable presentation settings; absent keys fall back to TWA mode, no browser enforcement
 * and no checkout wrapper.
 */
package com.solvivo.paymentlinks.network.data.dto.response

import com.solvivo.paymentlinks.browser.BrowserEnforcement
import com.solvivo.paymentlinks.constants.BrowserMode
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PresentationDTO(
    @SerialName("internal_browser_default")
    val internalBrowserDefault: BrowserMode = BrowserMode.BROWSER_MODE_TWA,
    @SerialName("enforce_browser")
    val enforceBrowser: BrowserEnforcement? = null,
    val useCheckoutWrapper: Boolean = false,
)
