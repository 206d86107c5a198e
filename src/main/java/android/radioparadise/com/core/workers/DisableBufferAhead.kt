package android.radioparadise.com.core.workers

/**
 * Returns a copy in which the bufferAheadEnabled setting is set to true; all other settings are
 * kept.
 */
object DisableBufferAhead : (CacheState) -> CacheState {
    override fun invoke(currentState: CacheState): CacheState {
        return currentState.copy(
            cacheSettings = currentState.cacheSettings.copy(
                pausedOfflineDownloads = true,
            ),
        )
    }
}
