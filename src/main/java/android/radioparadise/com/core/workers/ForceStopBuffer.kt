/*
 * Clears the cache-ahead group, stops any running download, and rebuilds the groups and summary
 * from the updated state. It then restarts a cache-only download if a full or cache-only download
 * was running on entry. Each step reads the state after the previous merge, so the rebuild sees a
 * null cache-ahead group.
 */
package android.radioparadise.com.core.workers

import android.radioparadise.com.core.managers.PlayerManager
import app.download.CacheDownloadManager

object ForceStopBuffer : () -> Unit {

    override fun invoke() {
        val playerState = PlayerManager.instance.readState()
        val stateHolder = CacheManager.instance
        stateHolder.mergeState(ClearCacheAheadGroup)


        val cacheState = stateHolder.readState()
        // This is read before stopping, so the restart decision depends on the state at entry. For
        // example, downloading true with "download_all" leads to a "download_cache_only" restart
        // at the end.
        val wasDownloading = cacheState.downloading && (cacheState.downloadFlag == "download_all" || cacheState.downloadFlag == "download_cache_only")

        if (cacheState.downloading) {
            CacheDownloadManager.instance.stopDownloading()
        }

        stateHolder.mergeState(ClearCacheAheadGroup)

        // The state is read again so the rebuild uses the state left by the merges above.
        val updatedCacheState = stateHolder.readState()

        val newState = CacheManager.instance.rebuildState(
            bufferAheadMinutes = updatedCacheState.cacheSettings.bufferAheadMinutes,
            groupCacheAhead = updatedCacheState.cacheGroupCacheAhead,
            groupSongblockMap = updatedCacheState.cacheGroupSongblockMap,
            downloadSongblockMap = updatedCacheState.downloadSongblockMap
        )
        stateHolder.mergeState(ApplyRebuiltGroups(newState))
        if (wasDownloading) {
            CacheDownloadManager.instance.startDownloading("download_cache_only")
        }
    }
}
