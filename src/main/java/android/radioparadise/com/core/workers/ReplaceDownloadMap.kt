/*
 * Rebuilds the cache groups and summary against a new download map, keeping the current
 * buffer-ahead minutes, cache-ahead group and group map. It then merges the rebuilt parts and the
 * new map through ReplaceDownloadMapState.
 */
package android.radioparadise.com.core.workers

import android.radioparadise.com.core.data.Songblock

class ReplaceDownloadMap(
    private val downloadMap: Map<String, DownloadSongblock>
) : () -> Unit {
    override fun invoke() {
        var stateHolder = CacheManager.instance
        var prevState = stateHolder.readState()
        val newState = stateHolder.rebuildState(
            bufferAheadMinutes = prevState.cacheSettings.bufferAheadMinutes,
            groupCacheAhead = prevState.cacheGroupCacheAhead,
            groupSongblockMap = prevState.cacheGroupSongblockMap,
            downloadSongblockMap = downloadMap
        )
        stateHolder.mergeState(
            ReplaceDownloadMapState(
                state = newState,
                map = downloadMap
            )
        )
    }
}
