package android.radioparadise.com.core.workers

import java.util.UUID

/**
 * Gives the state a new trigger, so work started under an older trigger sees it is stale.
 */
object RenewTrigger : (CacheState) -> CacheState {
    /**
     * The random UUID changes even when two renewals fall in the same millisecond.
     */
    override fun invoke(currentState: CacheState): CacheState {
        return currentState.copy(
            timestamp = System.currentTimeMillis(),
            trigger = UUID.randomUUID().toString()
        )
    }
}
