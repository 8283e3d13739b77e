/*
 * Finds a browser that can host Custom Tabs. It lists every app that can view an https URL, drops
 * duplicate packages from apps with several matching activities, and lets CustomTabsClient choose
 * one that offers the service.
 */
package com.solvivo.paymentlinks.browser

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.content.pm.PackageManager
import androidx.browser.customtabs.CustomTabsClient

internal object CustomTabsSupport {
    /**
     * The package of a browser that offers the Custom Tabs service, the default browser first, or
     * null when there is none.
     */
    fun findBrowserPackage(context: Context): String? {
        val browsers = context.packageManager
            .queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse("https://")), PackageManager.MATCH_ALL)
            .map { it.activityInfo.packageName }
            .distinct()
        return CustomTabsClient.getPackageName(context, browsers)
    }
}
