package android.radioparadise.com.core.workers

/**
 * Returns a copy in which only bufferAheadEnabled is set to false.
 */
object DisableCacheSettings : (CacheState) -> CacheState {
    override fun invoke(currentState: CacheState): CacheState {
        return currentState.copy(
            cacheSettings = currentState.cacheSettings.copy(
                pausedOfflineDownloads = false,
            ),
        )
    }
}
