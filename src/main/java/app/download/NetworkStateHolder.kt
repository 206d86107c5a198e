/*
 * Keeps one shared NetworkState. refresh merges the live connected and metered flags, and
 * updateCacheSettings merges the user settings. The query methods combine both: a metered
 * connection counts as mobile, so a zero setting blocks it.
 */
package app.download

import android.content.Context
import android.net.ConnectivityManager
import android.radioparadise.com.core.app.App
import android.radioparadise.com.core.workers.CacheSettings
import app.worker.MediaWorker

object NetworkStateHolder : MediaWorker<NetworkState>(NetworkState()) {
    fun updateCacheSettings(cacheSettings: CacheSettings) {
        mergeState { it.copy(cacheSettings = cacheSettings) }
    }

    fun isOfflineAllowed(): Boolean {
        val currentState = readState()
        // True only when connected and either offlineBlockDataUsage is non-zero or the network is
        // unmetered; connected, metered and setting 0 gives false.
        return currentState.isConnected && (currentState.cacheSettings.offlineBlockDataUsage != 0 || !currentState.isMobile)
    }

    fun isConnected(): Boolean = readState().isConnected

    fun isDataAllowed(): Boolean {
        val currentState = readState()
        // Same rule as isOfflineAllowed, but uses the dataUsage setting.
        return currentState.isConnected && (currentState.cacheSettings.dataUsage != 0 || !currentState.isMobile)
    }

    fun checkConnectivity() {
        runOnBackground {
            refresh()
        }
    }

    /**
     * Reads the connectivity on the calling thread, so the state is current when this returns.
     */
    fun refresh() {
            val connectivityManager = App.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetworkInfo
            // No active network counts as disconnected, and connecting already counts as
            // connected.
            val connected = activeNetwork?.isConnectedOrConnecting ?: false
            val metered = connectivityManager.isActiveNetworkMetered
            mergeState { it.copy(isConnected = connected, isMobile = metered) }
    }
}
