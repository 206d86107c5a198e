/*
 * Rebuilds the cache groups and summary from the current state with no cache-ahead group, keeping
 * the existing group and download maps. It then merges the rebuilt parts and clears the paused
 * flag.
 */
package android.radioparadise.com.core.workers

object RebuildBufferAhead : () -> Unit {
    override fun invoke() {
        val stateHolder = CacheManager.instance
        val currentState = stateHolder.readState()
        val newState = CacheManager.instance.rebuildState(
            bufferAheadMinutes = currentState.cacheSettings.bufferAheadMinutes,
            groupCacheAhead = null,
            groupSongblockMap = currentState.cacheGroupSongblockMap,
            downloadSongblockMap = currentState.downloadSongblockMap,
        )
        stateHolder.mergeState(ApplyRebuiltGroups(newState))
    }
}
