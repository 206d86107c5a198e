/*
 * Writes the player's current song block back into the cache state read from CacheManager, then
 * hands a rebuilt state to mergeState. A block of the cache-ahead group is stored there only when
 * that group exists on the same channel. Any other block is stored only when its group already
 * caches it; the group is first passed through dropBlocksBefore, and the channel's cutoff is
 * updated. In both cases the group's position moves to that block.
 */
package android.radioparadise.com.core.workers

import android.radioparadise.com.core.managers.PlayerState

internal class UpdateSongblockCache(private val playerState: PlayerState) : () -> Unit {
    override fun invoke() {
        val mgr = CacheManager
        val state = mgr.readState()

        // songBlock must be non-null or !! throws; this literal group id selects the cache-ahead
        // branch.
        if (playerState.songBlock!!.groupSongblockId == "cache-ahead") {
            if (state.cacheGroupCacheAhead != null &&
                state.cacheGroupCacheAhead!!.rpChannel.chan == playerState.songBlock.rpChannel.chan
            ) {
                // toSortedMap builds a new map, so the stored group is not mutated; an existing
                // entry with the same id is replaced.
                val aheadBlocks =
                    state.cacheGroupCacheAhead!!.cacheSongblockMap.toSortedMap().apply {
                        this[playerState.songBlock.cacheSongblockId] =
                            playerState.songBlock.copy()
                    }
                val cacheGroupCacheAhead = state.cacheGroupCacheAhead!!.copy(
                    cacheSongblockMap = aheadBlocks,
                    positionSongBlockId = playerState.songBlock.cacheSongblockId
                )

                // Wrapping the rebuilt state in CacheStateCopy merges only its group fields and
                // summary, and clears isDirty.
                mgr.mergeState(
                    CacheStateCopy(mgr.rebuildState(
                    state.cacheSettings.bufferAheadMinutes,
                        cacheGroupCacheAhead,
                        state.cacheGroupSongblockMap,
                        state.downloadSongblockMap
                    ))
                )
            }

        } else {
            // A block whose group or id is not already cached is ignored, so nothing is merged.
            if (state.cacheGroupSongblockMap.containsKey(playerState.songBlock.groupSongblockId)) {
                val cgsb = state.cacheGroupSongblockMap[playerState.songBlock.groupSongblockId]
                if (cgsb!!.cacheSongblockMap.containsKey(playerState.songBlock.cacheSongblockId)) {
                    val updatedGroups =
                        state.cacheGroupSongblockMap.toSortedMap().apply {
                            val gsb = this[playerState.songBlock.groupSongblockId]
                            val trimmedGroup =
                                mgr.dropBlocksBefore(gsb!!, playerState.songBlock.event)
                            val csbMap = trimmedGroup.cacheSongblockMap.toSortedMap().apply {
                                this[playerState.songBlock.cacheSongblockId] =
                                    playerState.songBlock.copy()
                            }
                            this[playerState.songBlock.groupSongblockId] = trimmedGroup.copy(
                                cacheSongblockMap = csbMap,
                                positionSongBlockId = playerState.songBlock.cacheSongblockId
                            )
                        }

                    val newState = mgr.rebuildState(
                        state.cacheSettings.bufferAheadMinutes,
                        state.cacheGroupCacheAhead,
                        updatedGroups,
                        state.downloadSongblockMap
                    )

                    // This builds a copy with the channel's cutoff raised to the latest event,
                    // never lowered; it is stored with the rebuilt groups below.
                    val cutoffMap = state.cutoffMap.toMutableMap().apply {
                        val prev = this[playerState.songBlock.rpChannel.chan] ?: 0L
                        // With no entry, prev is 0, so event 500 is stored; a later event of 400
                        // or 500 leaves 500.
                        if (playerState.songBlock.event > prev) {
                            this[playerState.songBlock.rpChannel.chan] = playerState.songBlock.event
                        }
                    }

                    // Besides the rebuilt groups, this merge also carries the cutoff map computed
                    // from the snapshot read above.
                    mgr.mergeState { ApplyRebuiltGroups(newState)(it).copy(cutoffMap = cutoffMap) }
                }
            }
        }
    }
}
