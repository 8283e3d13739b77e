/*
 * Connects CheckoutActivity to its checkout service. On connect, it stores the binder on the
 * activity and registers the activity's state as the service listener. On disconnect, it unbinds
 * and clears the activity's connection, binder and intent fields.
 */
package com.solvivo.paymentlinks.checkout

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import com.solvivo.paymentlinks.CheckoutActivity
import com.solvivo.paymentlinks.Logger
import com.solvivo.paymentlinks.constants.LogEvent

internal class CheckoutServiceConnection(
    private val activity: CheckoutActivity
) : ServiceConnection {

    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        // Keep the binder and hand the activity's listener to its service
        activity.pluginBinder = service as CheckoutBinder
        // The non-null assertion relies on the binder assigned on the line above.
        activity.pluginBinder!!.service.listener = activity.activityState
        Logger.log(LogEvent.LogCheckoutForegroundServiceStart)
    }


    override fun onServiceDisconnected(name: ComponentName) {
        // Unbinds only while a connection is still stored. Nulling the fields afterwards makes a
        // repeated disconnect skip the unbind.
        activity.serviceConnection?.let(activity::unbindService)
        activity.serviceConnection = null
        activity.pluginBinder = null
        activity.serviceIntent = null
    }

}
