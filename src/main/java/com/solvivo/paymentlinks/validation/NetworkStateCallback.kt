/*
 * Writes the observer's _connectionState from ConnectivityManager network callbacks; each event
 * overwrites the value, and only onAvailable and onLost are handled.
 */
package com.solvivo.paymentlinks.validation

import android.net.ConnectivityManager
import android.net.Network

/**
 * Reports a matching network as 1 while it is available and 0 once it is lost.
 */
internal class NetworkStateCallback(private val observer: NetworkObserver) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        observer._connectionState.value = 1
    }

    override fun onLost(network: Network) {
        observer._connectionState.value = 0
    }
}
