/*
 * Builds a VersionInfoModel from the package name and version name of the app that owns the given
 * context.
 */
package com.solvivo.paymentlinks.validation

import android.content.Context
import com.solvivo.paymentlinks.models.VersionInfoModel

internal object VersionInfoProvider {
    fun getVersionInfo(context: Context): VersionInfoModel {
        // Any failure of the lookup, such as NameNotFoundException, gives a null versionName
        // instead of throwing; PackageInfo.versionName may itself be null.
        val versionName = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull()
        return VersionInfoModel(packageName = context.packageName, versionName = versionName)
    }
}
