/*
 * Holds the app's package name and its version name, which may be null.
 */
package com.solvivo.paymentlinks.models

internal data class VersionInfoModel(
    val packageName: String,
    val versionName: String?,
)
