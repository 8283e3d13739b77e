package com.solvivo.paymentlinks.validation

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.solvivo.paymentlinks.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

internal class NetworkObserver(appContext: Context) {

    // StateFlow for optimized datastream for consumers; a value of 1 means connected
    val _connectionState = MutableStateFlow(0)
    /**
     * With SharingStarted.Lazily, this flow starts copying _connectionState only when it is first
     * collected. Until then it reads 0.
     */
    val connectionStateFlow: StateFlow<Int> =
        _connectionState.stateIn(
            CoroutineScope(SupervisorJob()),
            SharingStarted.Lazily,
            0
        )
    private val networkCallback = NetworkStateCallback(this)
    private val connectivityManager: ConnectivityManager
    /**
     * Only the value 1 counts as connected. 0 and any other value mean offline. Reads the source
     * state, which is current whether or not the shared flow has been collected yet.
     */
    fun isConnected(): Boolean = _connectionState.value == 1
    init {
        // The network must have internet and be validated. The transports are alternatives, so
        // Wi-Fi, ethernet or cellular each qualify.
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()
        connectivityManager = appContext.getSystemService(ConnectivityManager::class.java) as ConnectivityManager
        // Registration happens in the constructor and lasts until unregister() is called.
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
    }

    fun unregister(){
        Logger.log(
            tag = "NetworkObserver.unregister",
            message = "Unregistering network callback."
        )
        // Android throws IllegalArgumentException if this callback is not currently registered,
        // including on a second call.
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }

}
