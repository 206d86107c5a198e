/*
 * Describes one automatic offline download as a channel, a bitrate and a duration in minutes, and
 * builds the default set of such downloads, keyed by the same DownloadKeys.keyOf value that the
 * key property returns.
 */
package android.radioparadise.com.core.workers

import android.radioparadise.com.core.managers.RpChannel

import offline.DownloadKeys

data class AutomaticOfflineDownload(
    val rpChannel: RpChannel,
    val bitrate: Int,
    val durationAsMinutes: Int
) {
    val key: String
        get() = DownloadKeys.keyOf(rpChannel, bitrate)

    val channel: RpChannel get() = rpChannel

    companion object {
        fun defaults(): Map<String, AutomaticOfflineDownload> {
            val map = HashMap<String, AutomaticOfflineDownload>()

            AutomaticOfflineDownload(
                RpChannel.rp_mix,
                2,
                120,
            )
                .also {
                    map[it.key] = it
                }

            // Returns a read-only map, so callers cannot add to the defaults through the returned
            // reference.
            return map.toMap()
        }
    }
}
