/*
 * Returns a copy stamped with the current wall-clock time in milliseconds and a new random UUID as
 * cacheId.
 */
package android.radioparadise.com.core.workers

import java.util.UUID

object StampCacheState : (CacheState) -> CacheState {
    override fun invoke(currentState: CacheState): CacheState {
        return currentState.copy(
            timestamp = System.currentTimeMillis(),
            cacheId = UUID.randomUUID().toString()
        )
    }
}
