/*
 * Holds the SDK's process-wide configuration and device state, which initialize fills in from
 * manifest metadata, shared preferences, Build fields and display metrics. The lateinit properties
 * throw UninitializedPropertyAccessException if read before initialize runs. sessionInfoModel
 * exists from the start with defaults and a random trace id. initialize can run more than once: it
 * unregisters the previous NetworkObserver before it creates the next one.
 */
package com.solvivo.paymentlinks.config

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import androidx.core.content.edit
import com.solvivo.paymentlinks.Logger
import com.solvivo.paymentlinks.models.BootLogModel
import com.solvivo.paymentlinks.models.ConfigModel
import com.solvivo.paymentlinks.models.DeviceInfoModel
import com.solvivo.paymentlinks.models.ScreenInfoModel
import com.solvivo.paymentlinks.models.SessionInfoModel
import com.solvivo.paymentlinks.models.VersionInfoModel
import com.solvivo.paymentlinks.network.data.dto.response.BootResponseDTO
import com.solvivo.paymentlinks.validation.AnalyticHandler
import com.solvivo.paymentlinks.validation.ContextHelper
import com.solvivo.paymentlinks.validation.NetworkObserver
import com.solvivo.paymentlinks.validation.VersionInfoProvider
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal object ConfigManager {

    lateinit var versionInfoModel: VersionInfoModel
        private set

    lateinit var contextHelper: ContextHelper
        private set

    lateinit var deviceInfoModel: DeviceInfoModel
        private set

    /**
     * Stays null until initialize stores the model it was given.
     */
    var configModel: ConfigModel? = null
        private set

    /**
     * initialize never sets this field. Other code in the module sets it through the internal
     * setter.
     */
    var bootLogModel: BootLogModel? = null
        internal set

    var bootResponseDTO: BootResponseDTO? = null
        internal set

    lateinit var networkObserver: NetworkObserver
        private set

    lateinit var crashHandler: CrashHandler
        private set

    /**
     * initialize changes this same instance in place, so the default engine values hold until it
     * reads the metadata.
     */
    internal val sessionInfoModel: SessionInfoModel =
        SessionInfoModel(
            traceId = UUID.randomUUID().toString(),
            engineName = "native",
            engineSdkVersion = "2.0.0"
        )

    /**
     * Changes the existing session object, so any code holding that object sees the new id.
     */
    fun resetTraceId() {
        sessionInfoModel.traceId = UUID.randomUUID().toString()
    }

    fun initialize(context: Context, configModel: ConfigModel) {
        val appInfo = context.packageManager.getApplicationInfo(
            context.packageName,
            PackageManager.GET_META_DATA
        )
        val metaData = appInfo.metaData
        // The app may declare no metadata. Then the session keeps its current engine values.
        metaData?.let {
            // The default covers a missing key. takeIf turns an empty value into "native" as well.
            sessionInfoModel.engineName = it.getString("com.solvivo.paymentlinks.ENGINE_NAME", "native")
                .takeIf { v -> v.isNotEmpty() } ?: "native"
            // There is no fallback here, so a missing or empty version leaves engineVersion null.
            sessionInfoModel.engineVersion = it.getString("com.solvivo.paymentlinks.ENGINE_VERSION_NAME")
                .takeIf { v -> !v.isNullOrEmpty() }
            // Falls back to "2.0.0" the same way engineName falls back to "native".
            sessionInfoModel.engineSdkVersion = it.getString("com.solvivo.paymentlinks.ENGINE_SDK_VERSION", "2.0.0")
                .takeIf { v -> v.isNotEmpty() } ?: "2.0.0"
        }
        this.configModel = configModel
        this.contextHelper = ContextHelper(context = context)
        this.crashHandler = CrashHandler(context = context)

        // Release the previous observer before replacing it.
        if (::networkObserver.isInitialized) {
            networkObserver.unregister()
        }
        this.networkObserver = NetworkObserver(appContext = context)

        this.versionInfoModel = VersionInfoProvider.getVersionInfo(context = context)

        // A new id is made when none is stored or the stored one is empty, so the same id lasts
        // across launches until the app data is cleared.
        val sharedPrefs = context.getSharedPreferences(AC_PREFS_NAME, Context.MODE_PRIVATE)
        var playerGuid = sharedPrefs.getString(AC_PLAYER_GUID_KEY, null)
        if (playerGuid.isNullOrEmpty()) {
            playerGuid = UUID.randomUUID().toString()
            // The androidx edit extension applies the change asynchronously by default.
            sharedPrefs.edit { putString(AC_PLAYER_GUID_KEY, playerGuid) }
        }

        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // The API level as text, for example "34".
        val osVersion = Build.VERSION.SDK_INT.toString()
        val displayMetrics = context.resources.displayMetrics
        // These are the current pixel sizes, so width and height swap when the device rotates.
        val width = displayMetrics.widthPixels
        val height = displayMetrics.heightPixels
        val density = displayMetrics.densityDpi
        // Any value other than portrait is reported as landscape, including an undefined
        // orientation.
        val orientation =
            if (context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                "portrait"
            } else {
                "landscape"
            }
        val screenInfoModel = ScreenInfoModel(
            screenWidthPixels = width,
            screenHeightPixels = height,
            screenDensityDpi = density,
            orientation = orientation
        )
        // deviceId is the stored random id, not a hardware identifier.
        this.deviceInfoModel = DeviceInfoModel(
            deviceId = playerGuid,
            deviceModel = model,
            deviceManufacturer = manufacturer,
            platform = "android",
            platformVersion = osVersion,
            screenInfoModel = screenInfoModel
        )

        // Make sure the analytics handler singleton exists before the background work starts.
        AnalyticHandler
        // observeNetwork runs on a background dispatcher and is not awaited, so initialize returns before
        // it finishes. The job is not kept.
        CoroutineScope(Dispatchers.Default).launch {
            AnalyticHandler.observeNetwork()
        }

        Logger.log(tag = "ConfigManager.initialize", message = "Configuration Initialized")
    }

    /**
     * Preference file and key that hold the persistent player id.
     */
    private const val AC_PREFS_NAME = "ac_app_prefs"
    private const val AC_PLAYER_GUID_KEY = "ac_player_guid"
}
