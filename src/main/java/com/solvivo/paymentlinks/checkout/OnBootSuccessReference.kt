/*
 * Handles a successful boot response. It stores the response, and a BootLogModel built from its
 * log paths and severity, in ConfigManager, then reports initialization to the host. It then
 * forwards leftover crash data from two stores, a dump file and the Unity preferences, as
 * LogCrashData events. Each store is cleared only after its events were logged. The shared started
 * flag is cleared last.
 */
package com.solvivo.paymentlinks.checkout

import com.solvivo.paymentlinks.Logger
import com.solvivo.paymentlinks.config.ConfigManager
import com.solvivo.paymentlinks.constants.LogEvent
import com.solvivo.paymentlinks.models.BootLogModel
import com.solvivo.paymentlinks.network.data.dto.response.BootResponseDTO
import com.solvivo.paymentlinks.validation.CrashLineFilter

internal class OnBootSuccessReference(private val controller: CheckoutController) : (BootResponseDTO) -> Unit {
  override fun invoke(dto: BootResponseDTO) {
    Logger.log(
      message = "bootResponseDTO: $dto",
      tag = "CheckoutController.onBootSuccess"
    )
    // Config is stored before onInitialized, so the host callback runs with the new boot settings
    // already in place.
    ConfigManager.apply {
      bootResponseDTO = dto
      bootLogModel = with(dto) {
        BootLogModel(
          url = paths.logUrl,
          eventsUrl = paths.eventsUrl,
          logSeverity = settings.logs.severity
        )
      }
    }
    controller.checkoutCallback.onInitialized()
    Logger.log(LogEvent.LogBootCallbackSuccess)

    // Send the stored crash dump lines, then clear the dump file.
    val file = ConfigManager.crashHandler.crashFile
    if (file.exists()) {
      // A read error is logged and treated as no lines, so it skips sending instead of escaping
      // from the boot handler.
      val crashInfoLines = try {
        file.useLines { lines ->
          lines.filter(CrashLineFilter).toList()
        }
      } catch (e: Exception) {
        Logger.log(
          message = "Failed to read dump file: ${e.message}",
          tag = "CrashHandler.readDumpFile",
          error = e
        )
        emptyList()
      }

      if (crashInfoLines.isNotEmpty()) {
        Logger.log(
          message = "[CRASH_DUMP]\n${crashInfoLines.joinToString("\n")}",
          tag = "CrashHandler.sendLogs"
        )
        try {
          crashInfoLines.forEach { Logger.log(LogEvent.LogCrashData(it)) }
          // The file is truncated only after every line was logged, so a failure partway through
          // keeps its content for a later boot success.
          file.writeText("")
        } catch (e: Exception) {
          Logger.log(
            message = "Failed to dump crash logs! ${e.message}",
            tag = "CrashHandler.sendLogs",
            error = e
          )
        }
      }
    }

    // Send the crash log stored in the Unity preferences, then clear them.
    ConfigManager.crashHandler.unityPrefs.getString("AC_PAYMENT_LINKS_UNITY_CRASH_LOG", null)?.let { logs ->
      if (logs.isNotBlank()) {
        Logger.log(message = "[CRASH_DUMP]\n$logs", tag = "CrashHandler.sendLogs")
        try {
          Logger.log(LogEvent.LogCrashData(logs))
          // commit writes synchronously and clears every key in these preferences, not only the
          // crash log key.
          ConfigManager.crashHandler.unityPrefs.edit().clear().commit()
        } catch (e: Exception) {
          Logger.log(
            message = "Failed to dump crash logs! ${e.message}",
            tag = "CrashHandler.sendLogs",
            error = e
          )
        }
      }
    }
    CheckoutController.started.set(false)
  }
}
