package android.radioparadise.com.core.workers

/**
 * Only drops the cache-ahead group; everything else is copied unchanged.
 */
object ClearDownloadingState : (CacheState) -> CacheState {
    override fun invoke(currentState: CacheState): CacheState {
        return currentState.copy(
            cacheGroupCacheAhead = null,
        )
    }
}
