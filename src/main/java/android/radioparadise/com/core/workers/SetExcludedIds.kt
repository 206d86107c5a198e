/*
 * Returns a copy whose settings take the given list as excludedIds, replacing any earlier list.
 * All other settings are kept.
 */
package android.radioparadise.com.core.workers

import android.radioparadise.com.core.api.response.CacheAheadTimeout

class SetExcludedIds(
    private val excludedIds: List<CacheAheadTimeout>,
) : (CacheState) -> CacheState {
    override fun invoke(currentState: CacheState): CacheState {
        return currentState.copy(
            cacheSettings = currentState.cacheSettings.copy(
                excludedIds = excludedIds,
            ),
        )
    }
}
