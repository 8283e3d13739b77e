/*
 * Checks whether the foreground CheckoutService can run, and gives the reason when it cannot. The
 * permission is tested before the manifest, so a PERMISSION reason says nothing about whether the
 * manifest entry exists. ForegroundServiceReady is a stateless singleton, and each denial carries
 * exactly one Reason.
 */
package com.solvivo.paymentlinks.validation

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.solvivo.paymentlinks.CheckoutService

internal sealed class ForegroundServiceRequest

internal data object ForegroundServiceReady : ForegroundServiceRequest()

internal data class ForegroundPermissionDenied(val reason: Reason) : ForegroundServiceRequest() {
    enum class Reason { PERMISSION, MANIFEST }
}

/**
 * The checkout service can run only when the app holds the foreground service permission and its
 * manifest declares [CheckoutService].
 */
internal fun validateForegroundServicePermission(context: Context): ForegroundServiceRequest {
    val permission = Manifest.permission.FOREGROUND_SERVICE
    // Checked for the given context's package; any answer but PERMISSION_GRANTED is a denial.
    if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
        return ForegroundPermissionDenied(ForegroundPermissionDenied.Reason.PERMISSION)
    }
    return try {
        // getServiceInfo with no flags throws NameNotFoundException when the manifest declares no
        // such service; only the fact that it returns matters, not its value.
        context.packageManager.getServiceInfo(ComponentName(context, CheckoutService::class.java), 0)
        ForegroundServiceReady
    } catch (e: PackageManager.NameNotFoundException) {
        ForegroundPermissionDenied(ForegroundPermissionDenied.Reason.MANIFEST)
    }
}
