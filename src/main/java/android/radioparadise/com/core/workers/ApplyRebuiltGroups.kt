package android.radioparadise.com.core.workers

/**
 * Applies the groups, cache-ahead group and summary from a rebuilt state and clears the paused flag.
 */
class ApplyRebuiltGroups(
    private val state: CacheState,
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
