/*
 * Returns a copy of the cache state with only the cache-ahead group set to null.
 */
package android.radioparadise.com.core.workers

object ClearCacheAheadGroup : (CacheState) -> CacheState {
    override fun invoke(currentState: CacheState): CacheState {
        return currentState.copy(
            cacheGroupCacheAhead = null,
        )
    }
}
