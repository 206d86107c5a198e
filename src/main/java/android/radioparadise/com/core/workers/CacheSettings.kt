package android.radioparadise.com.core.workers

import android.radioparadise.com.core.api.response.CacheAheadTimeout
import app.download.NetworkStateHolder

/**
 * Buffer-ahead length (seekbar steps of 15 minutes, 0 = off), audio quality per network and data
 * usage (0 = Wi-Fi only, 1 = Wi-Fi + cell). Buffer-ahead runs inside [timeWindowStart, timeWindowEnd];
 * a start after the end means always.
 */
data class CacheSettings(
    val buffering_ahead_seekbar_position: Int = 0,
    val audio_quality_wifi: Int = 2,
    val audio_quality_cell: Int = 1,
    val data_usage: Int = 1,
    val offlineBlockDataUsage: Int = 0,
    val pausedOfflineDownloads: Boolean = false,
    val timeWindowStart: Long = 1,
    val timeWindowEnd: Long = 0,
    // The server's cache-ahead timeouts and length limits
    val excludedIds: List<CacheAheadTimeout> = ArrayList()
) {
    val bufferAheadMinutes: Int get() = buffering_ahead_seekbar_position * 15

    val dataUsage: Int get() = data_usage

    // Quality of the network in use: the cell quality on a metered network where cell data is allowed
    val audioQuality: Int
        get() = if (data_usage == 1 && NetworkStateHolder.readState().isMobile) audio_quality_cell else audio_quality_wifi

    fun bufferAheadEnabled(): Boolean =
        bufferAheadMinutes > 0 && (timeWindowStart > timeWindowEnd || System.currentTimeMillis() <= timeWindowEnd)
}
