/*
 * Supplies a service's notification builder on a fixed channel, titled with the app's label, with
 * a system info icon and high priority.
 */
package com.solvivo.paymentlinks

import android.app.Service
import androidx.core.app.NotificationCompat

/**
 * Builds the checkout service's notification on the service's channel.
 */
internal class NotificationBuilderInitializer(private val service: Service) : () -> NotificationCompat.Builder {
    /**
     * Each call returns a new builder. On Android 8 and later, the channel with this id must
     * already exist, or the notification is not shown.
     */
    override fun invoke(): NotificationCompat.Builder =
        NotificationCompat.Builder(service, "ac_checkout_service_channel_id")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(service.applicationInfo.loadLabel(service.packageManager))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
}
