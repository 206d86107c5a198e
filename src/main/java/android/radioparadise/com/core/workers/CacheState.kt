package android.radioparadise.com.core.workers

import app.worker.TriggeredState
import java.util.SortedMap
import java.util.TreeMap
import java.util.UUID

/**
 * The whole cache, offline and buffer-ahead state held by CacheManager and saved under "cacheState".
 */
data class CacheState(
    override val timestamp: Long = System.currentTimeMillis(),
    override val trigger: String = UUID.randomUUID().toString(),
    val cacheId: String = "",
    val placeHolder: Boolean = false,
    val cacheGroupCacheAhead: CacheGroupSongblock? = null,
    val cacheGroupSongblockMap: SortedMap<String, CacheGroupSongblock> = TreeMap(),
    val downloadSongblockMap: Map<String, DownloadSongblock> = HashMap(),
    val cacheSummary: CacheSummary = CacheSummary(),
    val cacheSettings: CacheSettings = CacheSettings(),
    val automaticOfflineDownloadMap: Map<String, AutomaticOfflineDownload>? = null,
    // Latest event heard per channel
    val cutoffMap: Map<Int, Long> = HashMap(),
    val downloading: Boolean = false,
    val downloadFlag: String? = null,
    val downloadPaused: Boolean = false,
    val isDirty: Boolean = false
) : TriggeredState() {

    val safeAutomaticOfflineDownloadMap: Map<String, AutomaticOfflineDownload>
        get() = automaticOfflineDownloadMap ?: HashMap()

    companion object {
        // A placeholder is never saved, so it cannot overwrite the stored state before it is loaded
        fun initial(): CacheState = CacheState(placeHolder = true)
    }
}
