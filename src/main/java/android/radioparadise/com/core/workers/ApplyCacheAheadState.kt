package android.radioparadise.com.core.workers

/**
 * Applies the rebuilt groups, cache-ahead group and summary, and clears the paused flag.
 */
class ApplyCacheAheadState(
    private val state: CacheState
) : (CacheState) -> CacheState {
    override fun invoke(currentState: CacheState): CacheState {
        return currentState.copy(
            cacheGroupCacheAhead = state.cacheGroupCacheAhead,
            cacheGroupSongblockMap = state.cacheGroupSongblockMap,
            cacheSummary = state.cacheSummary,
            downloadPaused = false
        )
    }
}
