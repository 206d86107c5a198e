/*
 * Reducer that clears isDirty and copies the cache-ahead group, group map and summary from the
 * captured state; other input fields stay unchanged.
 */
package android.radioparadise.com.core.workers

internal class CacheStateCopy(private val state: CacheState) : (CacheState) -> CacheState {
    override fun invoke(it: CacheState): CacheState {
        return it.copy(
            isDirty = false,
            cacheGroupCacheAhead = state.cacheGroupCacheAhead,
            cacheGroupSongblockMap = state.cacheGroupSongblockMap,
            cacheSummary = state.cacheSummary
        )
    }
}
