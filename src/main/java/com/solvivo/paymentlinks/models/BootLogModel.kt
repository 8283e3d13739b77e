/*
 * Holds the log and event endpoints and the lowest severity sent, exposing url and logSeverity as
 * logUrl and severity.
 */
package com.solvivo.paymentlinks.models

/**
 * Where logs and analytics events go, and the lowest severity that is sent.
 */
internal class BootLogModel(url: String, val eventsUrl: String, logSeverity: String) {
    val logUrl: String = url
    val severity: String = logSeverity
}
