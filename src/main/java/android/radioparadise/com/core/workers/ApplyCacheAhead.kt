package android.radioparadise.com.core.workers

/**
 * Copies the rebuilt groups, cache-ahead group and summary into the live state and clears the
 * paused flag.
 */
class ApplyCacheAhead(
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
