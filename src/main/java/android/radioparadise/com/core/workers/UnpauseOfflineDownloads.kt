package android.radioparadise.com.core.workers

/**
 * Returns a copy in which only pausedOfflineDownloads is set to false.
 */
object UnpauseOfflineDownloads : (CacheState) -> CacheState {
    /**
     * Other settings are kept; unpausing an unpaused state changes nothing.
     */
    override fun invoke(currentState: CacheState): CacheState {
        return currentState.copy(
            cacheSettings = currentState.cacheSettings.copy(
                pausedOfflineDownloads = false,
            ),
        )
    }
}
