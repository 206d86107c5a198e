package android.radioparadise.com.core.workers

/**
 * Sets only the offline blocks' data usage (0 = Wi-Fi only, 1 = Wi-Fi + cell); no range is enforced here.
 */
class SetOfflineDataUsage(
    private val dataUsage: Int,
) : (CacheState) -> CacheState {
    /**
     * All other settings and state fields are copied unchanged; applying it twice gives the same
     * result.
     */
    override fun invoke(currentState: CacheState): CacheState {
        return currentState.copy(
            cacheSettings = currentState.cacheSettings.copy(
                offlineBlockDataUsage = dataUsage,
            ),
        )
    }
}
