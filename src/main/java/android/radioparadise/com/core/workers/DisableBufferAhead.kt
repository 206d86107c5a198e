package android.radioparadise.com.core.workers

/**
 * Returns a copy in which buffer-ahead is off (its length 0, so bufferAheadEnabled() is false); all
 * other settings are kept.
 */
object DisableBufferAhead : (CacheState) -> CacheState {
    override fun invoke(currentState: CacheState): CacheState {
        return currentState.copy(
            cacheSettings = currentState.cacheSettings.copy(
                buffering_ahead_seekbar_position = 0,
            ),
        )
    }
}
