/*
 * Returns a copy of the cache state whose settings are replaced as a whole by the given ones.
 */
package android.radioparadise.com.core.workers

class ReplaceCacheSettings(
    private val settings: CacheSettings,
) : (CacheState) -> CacheState {
    override fun invoke(currentState: CacheState): CacheState {
        return currentState.copy(
            cacheSettings = settings,
        )
    }
}
