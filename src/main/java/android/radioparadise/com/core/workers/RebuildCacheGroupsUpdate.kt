package android.radioparadise.com.core.workers

/**
 * Applies the groups, cache-ahead group and summary of a rebuilt state and clears the paused flag.
 */
class RebuildCacheGroupsUpdate(state: CacheState) : (CacheState) -> CacheState by RestoreCacheAheadUpdate(state)
