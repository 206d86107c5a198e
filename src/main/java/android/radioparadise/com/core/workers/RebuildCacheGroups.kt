package android.radioparadise.com.core.workers

import android.radioparadise.com.core.data.Songblock
import java.util.TreeMap

/**
 * Rebuilds every cache group so it holds only songblocks present in the download map, then
 * recomputes its bounds and length and rebuilds the whole state from the result.
 */
object RebuildCacheGroups : () -> Unit {
    override fun invoke() {
        val currentState = CacheManager.instance.readState()
        val groupMap = TreeMap<String, CacheGroupSongblock>()
        currentState.cacheGroupSongblockMap.values.forEach { group ->
            var totalLengthMillis = 0L
            var event = 0L
            var endEvent = 0L
            // Keep only the songblocks that are downloaded and recompute the group's bounds from them
            val cacheSongblockMap = TreeMap<String, Songblock>().also { localMap ->
                group.cacheSongblockMap.values.forEach { songblock ->
                    if (currentState.downloadSongblockMap.containsKey(songblock.cacheSongblockId)) {
                        // Lengths are summed in milliseconds; only songblocks that are also in the
                        // download map count.
                        totalLengthMillis += songblock.length
                        localMap[songblock.cacheSongblockId] = songblock
                    }
                }
                // The TreeMap orders songblocks by id, so the group bounds come from the lowest
                // and highest ids. A group with no downloaded songblocks gets 0 for both bounds.
                event = localMap.firstEntry()?.value?.event ?: 0L
                endEvent = localMap.lastEntry()?.value?.end_event ?: 0L
            }
            // Integer division drops partial minutes, e.g. 179000 ms gives 2 minutes.
            val minutes = (totalLengthMillis / 60000).toInt()
            // Groups keep their id and all other fields; an emptied group is still kept, with 0
            // minutes.
            groupMap[group.cacheGroupSongblockId] = group.copy(
                cacheSongblockMap = cacheSongblockMap,
                start_event = event,
                end_event = endEvent,
                minutes = minutes,
            )
        }

        val newState = CacheManager.instance.rebuildState(currentState.cacheSettings.bufferAheadMinutes, currentState.cacheGroupCacheAhead, groupMap, currentState.downloadSongblockMap)
        CacheManager.instance.mergeState(
            ApplyRebuiltGroups(
                state = newState
            )
        )
    }
}
