package com.solvivo.paymentlinks.models

import com.solvivo.paymentlinks.browser.BrowserEnforcement
import com.solvivo.paymentlinks.constants.BrowserMode

/**
 * The state of this SDK session that logs, analytics and the checkout read.
 */
internal class SessionInfoModel(
    var traceId: String,
    var engineName: String,
    var engineSdkVersion: String,
    var engineVersion: String? = null,
    var sessionId: String? = null,
    var customerId: String? = null,
    var isDebugEnabled: Boolean = false,
    var isPortraitLockEnabled: Boolean = false,
    var isCheckoutServiceEnabled: Boolean = false,
    var browserMode: BrowserEnforcement? = null,
    var browserModeType: BrowserMode? = null,
)
