/*
 * Appends the full stack trace of each given error to a file in the app's private files directory.
 * It also exposes the Unity player-preferences file, which it opens by package name.
 */
package com.solvivo.paymentlinks.config

import android.content.Context
import android.content.SharedPreferences
import java.io.File

/**
 * Stores errors in [crashFile], one stack trace per error, for the next successful boot to send.
 * [unityPrefs] are the Unity player preferences, where the game keeps its own crash log.
 */
internal class CrashHandler(context: Context) {
    val crashFile: File = File(context.filesDir, "ac_payment_links_crash.log")

    val unityPrefs: SharedPreferences =
        context.getSharedPreferences("${context.packageName}.v2.playerprefs", Context.MODE_PRIVATE)

    fun handleErrors(errors: List<Throwable>) {
        // appendText creates the file when it is absent and adds to its end, so traces pile up
        // across calls and boots until the file is removed.
        errors.forEach { crashFile.appendText(it.stackTraceToString() + "\n") }
    }
}
