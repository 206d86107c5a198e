/*
 * Returns a copy that takes the cache-ahead group, group map and summary from the rebuilt state
 * and the download map from the given map, with downloadPaused set to false. All other fields come
 * from the current state.
 */
package android.radioparadise.com.core.workers

import android.radioparadise.com.core.data.Songblock

class ReplaceDownloadMapState(
    private val state: CacheState,
    private val map: Map<String, DownloadSongblock>
) : (CacheState) -> CacheState {
    override fun invoke(currentState: CacheState): CacheState {
        return currentState.copy(
            cacheGroupCacheAhead = state.cacheGroupCacheAhead,
            cacheGroupSongblockMap = state.cacheGroupSongblockMap,
            downloadSongblockMap = map,
            cacheSummary = state.cacheSummary,
            downloadPaused = false
        )
    }
}
