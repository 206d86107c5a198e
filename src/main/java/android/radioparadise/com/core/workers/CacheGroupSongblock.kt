package android.radioparadise.com.core.workers

import android.radioparadise.com.core.data.Songblock
import android.radioparadise.com.core.managers.RpChannel
import java.util.SortedMap

/**
 * A group of songblocks of one channel and bitrate, keyed by songblock id. availableLength and
 * totalLength (ms) count from the saved position and are filled by CacheManager.rebuildState.
 */
data class CacheGroupSongblock(
    val cacheGroupSongblockId: String,
    val rpChannel: RpChannel,
    val bitrate: Int,
    val start_event: Long,
    val end_event: Long,
    val minutes: Int,
    val cacheSongblockMap: SortedMap<String, Songblock>,
    val positionSongBlockId: String = "blank",
    val availableLength: Long = 0L,
    val totalLength: Long = 0L
) {
    val lengthRemainingOrDownloadableMillis: Long get() = totalLength
}
