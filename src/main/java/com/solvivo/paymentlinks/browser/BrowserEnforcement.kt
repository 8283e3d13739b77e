/*
 * Names the two browser enforcement choices; each entry's serialized name and its value are the
 * same constant, so JSON and value strings always map to the same entry.
 */
package com.solvivo.paymentlinks.browser

import com.solvivo.paymentlinks.constants.ENFORCEMENT_EXTERNAL
import com.solvivo.paymentlinks.constants.ENFORCEMENT_INTERNAL
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Whether checkout must run in an in-app browser or an external one.
 */
@Serializable
enum class BrowserEnforcement(val value: String) {
    @SerialName(ENFORCEMENT_INTERNAL) BROWSER_ENFORCEMENT_INTERNAL(ENFORCEMENT_INTERNAL),
    @SerialName(ENFORCEMENT_EXTERNAL) BROWSER_ENFORCEMENT_EXTERNAL(ENFORCEMENT_EXTERNAL),
}
