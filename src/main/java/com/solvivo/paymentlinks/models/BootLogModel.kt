package com.solvivo.paymentlinks.models

/**
 * Where logs and analytics events go, and the lowest severity that is sent.
 */
internal class BootLogModel(url: String, sessionUrl: String, logSeverity: String) {
    val logUrl: String = url
    val eventsUrl: String = sessionUrl
    val severity: String = logSeverity
}
