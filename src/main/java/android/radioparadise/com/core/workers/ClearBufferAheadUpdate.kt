package android.radioparadise.com.core.workers

/**
 * Takes the groups, cache-ahead group and summary from a rebuilt state and clears the paused flag;
 * every other field of the live state stays as it is.
 */
class ClearBufferAheadUpdate(
    private val state: CacheState
) : (CacheState) -> CacheState {
    override fun invoke(currentState: CacheState): CacheState {
        return currentState.copy(
            cacheGroupSongblockMap = state.cacheGroupSongblockMap,
            cacheGroupCacheAhead = state.cacheGroupCacheAhead,
            cacheSummary = state.cacheSummary,
            downloadPaused = false
        )
    }
}
