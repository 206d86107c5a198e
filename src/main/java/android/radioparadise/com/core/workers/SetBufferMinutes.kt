package android.radioparadise.com.core.workers

/**
 * Sets only the buffer-ahead minutes; no range is enforced here.
 */
class SetBufferMinutes(
    private val minutes: Int,
) : (CacheState) -> CacheState {
    override fun invoke(currentState: CacheState): CacheState {
        return currentState.copy(
            cacheSettings = currentState.cacheSettings.copy(
                offlineBlockDataUsage = minutes,
            ),
        )
    }
}
