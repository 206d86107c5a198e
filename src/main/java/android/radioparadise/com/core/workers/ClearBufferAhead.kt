/*
 * Deletes all cache directories, then rebuilds the cache state with an empty group map and no
 * cache-ahead group. The current buffer-ahead minutes and download map are kept. It merges the
 * result and asks the download manager to clean up.
 */
package android.radioparadise.com.core.workers

import app.download.CacheDownloadManager
import app.util2.CacheDirs
import java.util.TreeMap

object ClearBufferAhead : () -> Unit {
    override fun invoke() {
        CacheDirs.INSTANCE.clearAllCaches()
        val currentState = CacheManager.instance.readState()
        val newState = CacheManager.instance.rebuildState(
            bufferAheadMinutes = currentState.cacheSettings.bufferAheadMinutes,
            groupCacheAhead = null,
            groupSongblockMap = TreeMap(),
            downloadSongblockMap = currentState.downloadSongblockMap
        )
        CacheManager.instance.mergeState(
            ApplyRebuiltGroups(
                state = newState
            )
        )
        CacheDownloadManager.instance.requestCleanup()
    }
}
