package com.solvivo.paymentlinks

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import com.solvivo.paymentlinks.checkout.CheckoutBinder
import com.solvivo.paymentlinks.checkout.ForegroundServiceState
import com.solvivo.paymentlinks.constants.LogEvent

/**
 * `CheckoutService` is an optional foreground [Service] that may be
 * started when the checkout service is enabled.
 *
 * **Flow**:
 * 1. [CheckoutActivity] may start this service as a foreground service if certain conditions are met
 *    (e.g., checkout service enabled, permissions granted).
 * 2. The service is bound via [CheckoutServiceConnection], but can also run on its own.
 * 3. A foreground service notification is posted in [onStartCommand].
 *
 * **Lifecycle Overview**:
 *  - [onBind] returns an [IBinder] for clients who bind to this service.
 *  - [onStartCommand] is invoked when the service is started via `startForegroundService()`.
 *  - [onTimeout] stops the service; [onDestroy] logs the stop.
 */
class CheckoutService : Service() {
    /**
     * Tracks the state of the foreground service lifecycle.
     */
    internal var listener: ForegroundServiceState? = null

    /**
     * A binder instance that allows [CheckoutService] to communicate with external clients
     * (e.g., currently bound [CheckoutActivity]).
     * If no client binds, the service can still operate in the background.
     */
    private val binder: CheckoutBinder = CheckoutBinder(service = this)

    /**
     * Whether the service has reached the system's foreground service timeout.
     * Reported when the service is destroyed.
     */
    private var timedOut = false

    /**
     * Called by the system when another component tries to bind to this service.
     * Returns our [binder] so the client can interact with the running service.
     */
    override fun onBind(intent: Intent?): IBinder {
        // Every client gets the same binder instance.
        return binder
    }

    /**
     * Invoked when the service is first created.
     */
    override fun onCreate() {
        super.onCreate()
        Logger.log(
            tag = "CheckoutService",
            message = "Service created.",
        )
    }

    /**
     * Called when the service is about to be destroyed.
     * Logs the foreground service stop if a service state is set.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (listener != null) {
            Logger.log(LogEvent.LogCheckoutForegroundServiceStop(timedOut))
        }
    }

    /**
     * Called when the system is running low on memory.
     */
    override fun onLowMemory() {
        super.onLowMemory()
        Logger.log(
            tag = "CheckoutService",
            message = "Low memory detected!",
        )
    }

    /**
     * The main entry point for foreground service operations.
     * Creates a notification channel (API 26+), shows a foreground notification,
     * and returns START_NOT_STICKY so the system won't automatically restart us.
     */
    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // Create notification channel on Android 8.0 (API 26) and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val channel =
                NotificationChannel(
                    "ac_checkout_service_channel_id",
                    "Checkout",
                    NotificationManager.IMPORTANCE_HIGH,
                )
            // Creating a channel whose id already exists does not add a second one, so repeating
            // this on each start keeps a single channel.
            notificationManager.createNotificationChannel(channel)
        }

        // One builder is reused for every start, so only the content text is refreshed here.
        val builder = notificationBuilder.value
        val appName = applicationInfo.loadLabel(packageManager).toString()

        // A label that looks like a package name is cut to its last segment; for example,
        // "com.example.game" becomes "game". Any other label is used whole.
        val appNameSegment =
            if (appName.matches(packageNameRegex)) {
                appName.substringAfterLast('.')
            } else {
                appName
            }
        builder.setContentText("Payment in $appNameSegment is in process.")

        val notification = builder.build()
        with(NotificationManagerCompat.from(applicationContext)) {
            // Posted first and then passed to startForeground with the same id. The foreground
            // call takes over this notification instead of adding a second one.
            notify(3000, notification)
        }
        // The short-service type is time-limited. When the limit is reached, the system calls
        // onTimeout, which stops the service.
        ServiceCompat.startForeground(
            this@CheckoutService,
            3000,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE,
        )

        // If the system kills the service due to timeouts or resource constraints,
        // do not automatically restart it.
        return START_NOT_STICKY
    }

    /**
     * Called by the system when a foreground service times out (API 35+).
     * Marks the service as timed out and stops it.
     */
    override fun onTimeout(
        startId: Int,
        fgsType: Int,
    ) {
        super.onTimeout(startId, fgsType)
        Logger.log(
            tag = "CheckoutService",
            message = "Service timeout limit reached!",
        )

        // Set before stopSelf so that onDestroy can report the stop as a timeout.
        timedOut = true

        stopSelf()
    }

    /**
     * matches() needs the whole label to fit, and \S+ rejects spaces, so a label containing spaces
     * is never shortened.
     */
    private val packageNameRegex = Regex("""com\.\S+\.\S+""")

    /**
     * Built on first use in onStartCommand, after the service has been attached to its context.
     */
    private val notificationBuilder: Lazy<NotificationCompat.Builder> =
        lazy(NotificationBuilderInitializer(this))
}
