/*
 * Watches for cellular or Wi-Fi networks appearing and disappearing and, on either event, asks
 * NetworkStateHolder to recheck connectivity. enable registers this callback with the system and
 * disable removes it, so disable should only follow enable.
 */
package android.radioparadise.com.core.receiver

import app.download.NetworkStateHolder

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

import timber.log.Timber

class NetworkReceiver : ConnectivityManager.NetworkCallback() {
    /**
     * A network matches if it has either transport, so both kinds trigger the callbacks.
     */
    var networkRequest: NetworkRequest? = NetworkRequest.Builder()
        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .build()

    fun disable(context: Context) {
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(this)
    }

    fun enable(context: Context) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.registerNetworkCallback(networkRequest!!, this)
    }

    override fun onAvailable(network: Network) {
        Timber.d("NETWORK onAvailable")
        // Only starts a recheck; the network argument is not passed on.
        NetworkStateHolder.checkConnectivity()
    }

    override fun onLost(network: Network) {
        Timber.d("NETWORK onLost")
        // Loss goes through the same recheck as arrival.
        NetworkStateHolder.checkConnectivity()
    }
}
