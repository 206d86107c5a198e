/*
 * CacheManager is a single shared holder of the cache state: downloaded groups of songblocks per
 * channel, one buffer-ahead group keyed "cache-ahead", the map of block downloads, settings and a
 * summary. Reads go through readState; changes go through mergeState with action objects or
 * lambdas, and most public methods only queue such an action with runOnBackground. Pure helpers
 * turn a CacheResponse into a group keyed by sortable block ids, trim or join groups, and recount
 * the lengths from each group's saved position. Every changed state that is not a placeholder is
 * posted for persisting. loadState reads the saved copy from Paper and clears the placeholder
 * flag, so persisting only starts after it.
 */
package android.radioparadise.com.core.workers

import app.download.CacheDownloadManager
import app.download.NetworkStateHolder
import app.download.PlaybackController

import app.worker.LiveStateHolder

import android.radioparadise.com.core.api.response.CacheAheadTimeout
import android.radioparadise.com.core.api.response.CacheResponse
import android.radioparadise.com.core.data.SongInfo
import android.radioparadise.com.core.data.Songblock
import android.radioparadise.com.core.managers.PlayerManager
import android.radioparadise.com.core.managers.PlayerState
import android.radioparadise.com.core.managers.RpChannel

import dispatch.StateDispatcher

import ids.GroupIds

import io.paperdb.Paper
import io.sentry.Sentry

import java.math.BigDecimal
import java.util.ArrayList
import java.util.SortedMap
import java.util.TreeMap

object CacheManager : LiveStateHolder<CacheState>(CacheState.initial()) {

    val instance: CacheManager get() = this

    val state: CacheState get() = readState()

    /**
     * Called only from onStateChanged here; the whole state is wrapped in PersistCacheState and
     * posted.
     */
    private fun dispatchState(cacheState: CacheState) {
        StateDispatcher.post(PersistCacheState(cacheState))
    }

    // ── Map helpers (private) ─────────────────────────────────────────────────

    private fun removeAutomaticDownload(key: String) {
        mergeState(RemoveAutomaticDownload(key))
    }

    /**
     * Download groups are matched to the channel by chan only, so every bitrate counts. For
     * example, blocks ending at 500 and 800 with a cutoff of 900 give 900. With no group and no
     * cutoff the result is 0.
     */
    internal fun latestEndEvent(channel: RpChannel): Long {
        val state = readState()
        val newestCachedEnd = state.cacheGroupSongblockMap.values
            .filter { it.rpChannel.chan == channel.chan }
            .maxOfOrNull { it.end_event } ?: 0L
        // The channel's cutoff wins when it lies after the newest cached block.
        val cutoff = state.cutoffMap[channel.chan] ?: 0L
        return if (cutoff > newestCachedEnd) cutoff else newestCachedEnd
    }

    /**
     * Builds a download group from a cache response, keyed by songblock id.
     */
    internal fun buildCacheGroup(response: CacheResponse, channel: RpChannel, bitrate: Int, cacheAhead: Boolean = false): CacheGroupSongblock {
        // The literal "cache-ahead" is the same id that cacheAhead and updateCacheAheadSongblock
        // test for, so buffer-ahead blocks carry no channel or bitrate in their group id.
        val groupId = if (cacheAhead) "cache-ahead" else GroupIds.forChannel(channel, bitrate)
        val blocks = TreeMap<String, Songblock>()
        var blockIndex = 0
        // Blocks are read under the keys "0", "1", … in turn, and the walk stops at the first
        // missing key. Any block after a gap in the numbering is not read.
        while (response.block.containsKey(blockIndex.toString())) {
            val block = response.block[blockIndex.toString()]!!
            val songs = ArrayList<SongInfo>()
            // lastInBlock is set only on the song whose index equals the song count minus one.
            val lastIndex = block.song.size - 1
            var songIndex = 0
            while (block.song.containsKey(songIndex.toString())) {
                val info = block.song[songIndex.toString()]!!
                val isLast = songIndex == lastIndex
                // Each cover path is prefixed with "https:" and the response's image_base.
                songs.add(info.copy(cover = "https:" + response.image_base + info.cover, rpChannel = channel, lastInBlock = isLast))
                songIndex++
            }
            val url = block.url
            // Block length comes in seconds and is kept in milliseconds
            val length = BigDecimal(block.length).movePointRight(3).toLong()
            // The block needs a song under key "0". Otherwise songs is empty and first() throws.
            val event = songs.first().event
            val endEvent = songs.last().event
            // Zero padding makes the string order of ids follow channel, then bitrate, then event,
            // so the TreeMap keeps blocks in play order.
            val songblockId = buildSongblockId(bitrate, songs.first().event, channel)
            val positionSongInfo = songs.first()
            val songblock = Songblock(
                event = event,
                url = url,
                end_event = endEvent,
                length = length,
                type = block.type,
                rpChannel = channel,
                bitrate = bitrate,
                cue = 0L,
                expiration = Long.MAX_VALUE,
                image_base = response.image_base,
                song = songs,
                positionSongInfo = positionSongInfo,
                cacheSongblockId = songblockId,
                groupSongblockId = groupId
            )
            // Two blocks with the same first event on the same channel and bitrate share an id;
            // the later one replaces the earlier.
            blocks[songblock.cacheSongblockId] = songblock
            blockIndex++
        }
        // The response must hold block "0", or firstEntry() is null. The saved position starts at
        // the first block, and the group length is taken from response.length as it stands.
        return CacheGroupSongblock(
            groupId, channel, bitrate, blocks.firstEntry().value.event,
            blocks.lastEntry().value.end_event, response.length, blocks,
            positionSongBlockId = buildSongblockId(bitrate, blocks.firstEntry().value.event, channel)
        )
    }

    /**
     * Returns a copy of the group without the blocks that start before [event].
     */
    internal fun dropBlocksBefore(group: CacheGroupSongblock, event: Long): CacheGroupSongblock {
        // Only the block map changes. start_event, the lengths and positionSongBlockId keep their
        // old values in the copy.
        val blocks = TreeMap<String, Songblock>()
        for ((key, value) in group.cacheSongblockMap) {
            if (value.event >= event) {
                blocks[key] = value
            }
        }
        return group.copy(cacheSongblockMap = blocks)
    }

    /**
     * Recounts the downloaded and remaining lengths of the cache-ahead group and of
     * every download group, counting from each group's saved position.
     */
    internal fun rebuildState(
        bufferAheadMinutes: Int,
        groupCacheAhead: CacheGroupSongblock?,
        groupSongblockMap: SortedMap<String, CacheGroupSongblock>,
        downloadSongblockMap: Map<String, DownloadSongblock>
    ): CacheState {
        // For example, 30 minutes gives a target of 1,800,000 ms.
        val targetMillis = (60000 * bufferAheadMinutes).toLong()
        val cacheAheadPercent: Int
        val updatedCacheAhead: CacheGroupSongblock?
        var cacheAheadAvailable: Long
        var cacheAheadComplete: Boolean
        var missingSongs: Int
        if (groupCacheAhead != null) {
            var available = 0L
            var total = 0L
            cacheAheadAvailable = 0L
            var reached = false
            cacheAheadComplete = true
            missingSongs = 0
            // Blocks are visited in id order. Blocks before the saved position count 0. The block
            // at the position counts only what remains after positionMillis, and every later block
            // counts its full length.
            for ((id, block) in groupCacheAhead.cacheSongblockMap) {
                val length: Long
                if (reached) {
                    length = block.length
                } else if (id >= groupCacheAhead.positionSongBlockId) {
                    length = block.length - block.positionMillis
                    reached = true
                } else if (groupCacheAhead.positionSongBlockId != "blank") {
                    length = 0L
                } else {
                    // A blank position counts the whole group
                    length = block.length
                    reached = true
                }
                if (reached) {
                    // A block with a download entry counts as available only when fileStatus is
                    // 200. With any other status it adds nothing to total or missing, and the
                    // group is not marked incomplete.
                    if (downloadSongblockMap.containsKey(id)) {
                        if (downloadSongblockMap[id]!!.fileStatus == 200) {
                            cacheAheadAvailable += length
                            available += length
                            total += length
                        }
                        continue
                    }
                    // A block with no download entry adds its songs to the missing count and its
                    // length to the total only.
                    missingSongs += block.song.size
                    total += length
                    cacheAheadComplete = false
                }
            }
            // The percent is measured against the buffer target, not the group total. For example,
            // 900,000 ms available of a 1,800,000 ms target gives 50. The result is capped at 100
            // and is 0 when the target is 0.
            val percent = if (targetMillis > 0L) {
                (100 * cacheAheadAvailable / targetMillis).toInt()
            } else {
                0
            }
            cacheAheadPercent = if (percent > 100) 100 else percent
            updatedCacheAhead = groupCacheAhead.copy(availableLength = available, totalLength = total)
        } else {
            updatedCacheAhead = null
            cacheAheadAvailable = 0L
            cacheAheadPercent = 0
            cacheAheadComplete = true
            missingSongs = 0
        }
        val updatedGroups = TreeMap<String, CacheGroupSongblock>()
        var groupsAvailable = 0L
        var groupsTotal = 0L
        var groupsComplete = true
        var groupsMissingSongs = 0
        // Download groups use the same walk without the blank case. missingSongs keeps adding to
        // the cache-ahead count, while groupsMissingSongs counts the groups alone.
        for ((groupId, group) in groupSongblockMap) {
            var available = 0L
            var total = 0L
            var reached = false
            for ((id, block) in group.cacheSongblockMap) {
                val length: Long
                if (reached) {
                    length = block.length
                } else if (id >= group.positionSongBlockId) {
                    length = block.length - block.positionMillis
                    reached = true
                } else {
                    length = 0L
                }
                if (reached) {
                    if (downloadSongblockMap.containsKey(id)) {
                        if (downloadSongblockMap[id]!!.fileStatus == 200) {
                            groupsTotal += length
                            groupsAvailable += length
                            available += length
                            total += length
                        }
                        continue
                    }
                    groupsTotal += length
                    missingSongs += block.song.size
                    groupsMissingSongs += block.song.size
                    total += length
                    groupsComplete = false
                }
            }
            updatedGroups[groupId] = group.copy(availableLength = available, totalLength = total)
        }
        // For example, 3 hours available of 4 hours counted gives 75. It is 0 when nothing is
        // counted.
        val groupsPercent = if (groupsTotal > 0L) (100 * groupsAvailable / groupsTotal).toInt() else 0
        val summary = CacheSummary(
            groupsAvailable, groupsPercent, groupsComplete, cacheAheadAvailable,
            cacheAheadPercent, cacheAheadComplete, groupsMissingSongs, missingSongs
        )
        // The returned settings are defaults. addDownloadSongblock copies only groups, downloads
        // and summary from the result, so its current settings stay.
        val settings = CacheSettings()
        return CacheState(
            placeHolder = false,
            cacheGroupCacheAhead = updatedCacheAhead,
            cacheGroupSongblockMap = updatedGroups,
            downloadSongblockMap = downloadSongblockMap,
            cacheSummary = summary,
            cacheSettings = settings
        )
    }

    /**
     * If renewing the trigger throws, the error goes to Sentry and nothing is synced. The sync
     * runs only when the player's block belongs to the cache-ahead group, and only while it is
     * playing unless force is set.
     */
    fun cacheAhead(playerState: PlayerState, force: Boolean = false) {
        val trigger = try {
            mergeState(RenewTrigger).trigger
        } catch (e: Exception) {
            Sentry.captureException(e)
            return
        }
        if (playerState.songBlock.groupSongblockId == "cache-ahead" && (force || !playerState.stopped)) {
            runOnBackground(SyncCacheAheadPosition(trigger, playerState))
        }
    }

    /**
     * After a song update or buffer-ahead turned on: a stopped player is set to follow its channel ahead
     * of the stream (PlaybackController.updateCache); a playing one keeps its source and syncs the buffer.
     */
    fun cacheAheadDefaults(playerState: PlayerState) =
        if (playerState.stopped) PlaybackController.updateCache() else cacheAhead(playerState)

    /**
     * The merged settings, not the argument, are pushed to NetworkStateHolder before the refresh
     * is queued.
     */
    fun updateSettings(cacheSettings: CacheSettings) {
        val state = mergeState(ReplaceCacheSettings(cacheSettings))
        NetworkStateHolder.updateCacheSettings(state.cacheSettings)
        postRefresh("refresh_nothing")
    }

    fun setAutomaticOfflineDownload(automaticOfflineDownload: AutomaticOfflineDownload) {
        mergeState(AddAutomaticDownload(automaticOfflineDownload))
        // Any exception from queueing the sync is ignored, and the download stays added.
        try { syncState() } catch (_: Exception) { }
    }

    /**
     * A failure is reported to Sentry and the network settings are left as they were.
     */
    fun updateCacheAheadTimeouts(cacheAheadTimeoutArray: List<CacheAheadTimeout>) {
        try {
            val state = mergeState(SetExcludedIds(cacheAheadTimeoutArray))
            NetworkStateHolder.updateCacheSettings(state.cacheSettings)
        } catch (e: Exception) {
            Sentry.captureException(e)
        }
    }

    /**
     * The current time goes with the settings into SetCacheTimeWindow.
     */
    fun setBufferAhead(bufferAheadPosition: Int, audioQualityWifi: Int, audioQualityCell: Int, dataUsage: Int) {
        val nowMillis = System.currentTimeMillis()
        val state = mergeState(SetCacheTimeWindow(nowMillis, audioQualityWifi, audioQualityCell, bufferAheadPosition, dataUsage))
        NetworkStateHolder.updateCacheSettings(state.cacheSettings)
        postRefresh("refresh_buffer")
    }

    /**
     * Placeholder states are never persisted.
     */
    override fun onStateChanged(state: CacheState) {
        if (!state.placeHolder) dispatchState(state)
    }



    /**
     * Replaces a cache-ahead songblock by its current copy from the cache-ahead group,
     * keeping the old playback position and refreshing the download flag.
     *
     * @param oldSongblock The songblock to look up
     * @return The refreshed songblock, or [oldSongblock] when it is not found
     */
    fun updateCacheAheadSongblock(oldSongblock: Songblock): Songblock {
        // Without a match, or for blocks outside the cache-ahead group, the old block is returned
        // as it is. The search is a linear pass over the group.
        var updatedBlock = oldSongblock
        val state = readState()

        // Only cache-ahead blocks are looked up

        if (oldSongblock.groupSongblockId == "cache-ahead" && state.cacheGroupCacheAhead != null){
            // Find matching block by ID
            for (details in state.cacheGroupCacheAhead.cacheSongblockMap.values) {
                if (details.cacheSongblockId == oldSongblock.cacheSongblockId) {
                    // Keep the old playback position
                    val positionSongInfo = oldSongblock.positionSongInfo
                    // cached reflects only whether a download entry exists, whatever its
                    // fileStatus.
                    updatedBlock = details.copy( positionMillis = oldSongblock.positionMillis, positionSongInfo =  positionSongInfo,cached = state.downloadSongblockMap.containsKey(oldSongblock.cacheSongblockId))
                    break
                }
            }
        }

        return updatedBlock
    }

    /**
     * Joins a group with a newer copy of it: the old blocks stay and only the new
     * blocks that start after the old end are appended.
     */
    fun mergeCacheGroups(newGroup: CacheGroupSongblock, oldGroup: CacheGroupSongblock): CacheGroupSongblock {
        // A newer copy that does not end later adds nothing, so the old group is returned
        // unchanged.
        if (newGroup.end_event <= oldGroup.end_event) {
            return oldGroup
        }
        val blocks = TreeMap<String, Songblock>()
        var endEvent = oldGroup.end_event
        var totalLength = 0L
        for ((key, value) in oldGroup.cacheSongblockMap) {
            blocks[key] = value
            totalLength += value.length
        }
        for ((key, value) in newGroup.cacheSongblockMap) {
            // New blocks are taken in id order and must start after the running end, which moves
            // forward with each one. For example, with an old end of 1000 and new blocks at 900,
            // 1100 and 1400, only 1100 and 1400 are added.
            if (value.event > endEvent) {
                blocks[key] = value
                endEvent = value.end_event
                totalLength += value.length
            }
        }
        // The length in minutes is truncated from milliseconds, so 150,000 ms gives 2. The id,
        // channel and bitrate come from the new group, and the saved position comes from the old
        // one.
        return CacheGroupSongblock(
            newGroup.cacheGroupSongblockId, newGroup.rpChannel,
            newGroup.bitrate, minOf(newGroup.start_event, oldGroup.start_event),
            maxOf(newGroup.end_event, oldGroup.end_event), (totalLength / 60000).toInt(), blocks,
            positionSongBlockId = oldGroup.positionSongBlockId
        )
    }

    /**
     * For example, chan 1, bitrate 3 and event 1234 give "001_03_000000001234".
     */
    fun buildSongblockId(bitrate: Int, event: Long, rpChannel: RpChannel): String {
        return String.format("%03d", rpChannel.chan) + "_" +
                String.format("%02d", bitrate) + "_" +
                String.format("%012d", event)
    }

    fun findCacheAheadSongblock(): Songblock? {
        val state = readState()
        val group = state.cacheGroupCacheAhead

        if (group == null) {
            return null
        }

        val currentId = group.positionSongBlockId

        // The search starts at the saved position and stops at the first block with no download
        // entry. A block whose entry has a status other than 200 is skipped, and the search goes
        // on.
        for ((_, block) in group.cacheSongblockMap) {
            val vid = block.cacheSongblockId
            if (vid < currentId) continue
            if (!state.downloadSongblockMap.containsKey(vid)) break
            val download = state.downloadSongblockMap[vid]
            if (download != null && download.fileStatus==200) {
                return block.copy(cached = true)
            }
        }
        return null
    }

    /**
     * The trigger is renewed on the caller's thread before the stop is queued.
     */
    fun forceStopBuffer() {
        mergeState(RenewTrigger)
        runOnBackground(ForceStopBuffer)
    }

    fun addDownloadSongblock(downloadSongblock: DownloadSongblock) {
        // The state is read, the entry is added or replaced, the lengths are recounted, and the
        // result is merged in one background task.
        runOnBackground {
            val state = readState()
            val downloads = state.downloadSongblockMap.toMutableMap()
            downloads[downloadSongblock.cacheSongblockId] = downloadSongblock
            val rebuilt = rebuildState(
                state.cacheSettings.bufferAheadMinutes,
                state.cacheGroupCacheAhead,
                state.cacheGroupSongblockMap,
                downloads
            )
            // Fields from the rebuild are applied over the current state, so cacheSettings is left
            // untouched.
            mergeState {
                it.copy(
                    placeHolder = false,
                    cacheGroupCacheAhead = rebuilt.cacheGroupCacheAhead,
                    cacheGroupSongblockMap = rebuilt.cacheGroupSongblockMap,
                    downloadSongblockMap = downloads,
                    cacheSummary = rebuilt.cacheSummary
                )
            }
        }
    }

    fun updateDownloadSongblockMap(downloadSongblockMap: Map<String, DownloadSongblock>) {
        runOnBackground(ReplaceDownloadMap(downloadSongblockMap))
    }

    fun onPlayerChanged(playerState: PlayerState) {
        runOnBackground(UpdateSongblockCache(playerState))
    }


    fun syncState() {
        runOnBackground(ResumeStaleDownloads)
    }

    /**
     * This is true for any download entry, even one whose fileStatus is not 200, unlike
     * findPlayableSongblock.
     */
    fun isDownloaded(cacheSongblockId: String): Boolean {
        return readState().downloadSongblockMap.containsKey(cacheSongblockId)
    }

    /**
     * Removes a download group, stopping playback first when the group is playing.
     */
    fun removeBlock(cacheGroupSongblockId: String) {
        // The automatic download is removed and playback is stopped even when the group is no
        // longer in the map.
        runOnBackground {
            removeAutomaticDownload(cacheGroupSongblockId)
            // Stop playback when the removed group is the one playing.
            if (PlayerManager.readState().songBlock.groupSongblockId == cacheGroupSongblockId) {
                PlaybackController.stopStream(true)
                PlayerManager.stop()
            }
            val state   = readState()
            // If the group is already gone, there is nothing left to recount.
            if (!state.cacheGroupSongblockMap.containsKey(cacheGroupSongblockId)) return@runOnBackground
            // A sorted copy is edited, so the map in the stored state is not changed before the
            // merge.
            val updated = state.cacheGroupSongblockMap.toSortedMap()
            updated.remove(cacheGroupSongblockId)
            val rebuilt = rebuildState(
                state.cacheSettings.bufferAheadMinutes,
                state.cacheGroupCacheAhead,
                updated,
                state.downloadSongblockMap
            )
            mergeState(ApplyRebuiltGroups(rebuilt))
            // Cleanup is requested only after the group has left the state.
            CacheDownloadManager.requestCleanup()
        }
    }

    fun enqueueBlock(durationMinutes: Int, rpChannel: RpChannel, group: Int, need128: Boolean = false) {
        runOnBackground(EnqueueBlock(rpChannel, group, need128, durationMinutes))
    }

    /**
     * Removes a single automatic download, then refreshes the downloads.
     */
    fun removeAutomaticDownloadAndRefresh(key: String) {
        removeAutomaticDownload(key)
        postRefresh("refresh_downloads")
    }



    /**
     * The actions used here are "refresh_nothing", "refresh_buffer" and "refresh_downloads".
     */
    fun postRefresh(refreshAction: String) {
        runOnBackground(RefreshBuffer(refreshAction))
    }

    // Recounts the state at once, on the caller's thread
    fun refreshState() = RefreshBuffer("refresh_nothing").invoke()



    fun requestCleanup() {
        runOnBackground(ClearDownloadsTask)
    }

    // ── Playback control ─────────────────────────────────────────────────────

    /**
     * Stop the player, then run the clean-up in the background.
     */
    fun stopPlayback() {
        // Downloads and the stream stop and the player is stopped on the caller's thread. Only the
        // buffer clean-up is queued.
        PlaybackController.stopDownloading()
        PlaybackController.stopStream(true)
        PlayerManager.stop()
        runOnBackground(ClearBufferAhead)
    }

    fun reset() {
        runOnBackground(RebuildCacheGroups)
    }

    fun setOfflineDataUsage(dataUsage: Int) {
        val state = mergeState(SetOfflineDataUsage(dataUsage))
        NetworkStateHolder.updateCacheSettings(state.cacheSettings)
        postRefresh("refresh_downloads")
    }

    fun setBufferSettings(bufferAheadPosition: Int, audioQualityWifi: Int, audioQualityCell: Int, dataUsage: Int) {
        val state = mergeState(SetCacheSettings(bufferAheadPosition, audioQualityWifi, audioQualityCell, dataUsage))
        NetworkStateHolder.updateCacheSettings(state.cacheSettings)
        postRefresh("refresh_buffer")
    }

    fun turnOffBufferAhead() {
        runOnBackground(TurnOffBufferAhead)
    }

    /**
     * Returns the first downloaded songblock of the given group at or after its
     * saved position, or null if there is none.
     */
    fun findPlayableSongblock(cacheGroupSongblockId: String): Songblock? {
        // This applies the same rule as findCacheAheadSongblock to a download group looked up by
        // id. An unknown id gives null.
        val state    = readState()
        val group = state.cacheGroupSongblockMap[cacheGroupSongblockId] ?: return null
        val startId  = group.positionSongBlockId

        for ((_, block) in group.cacheSongblockMap) {
            val vid = block.cacheSongblockId
            if (vid < startId) continue
            if (!state.downloadSongblockMap.containsKey(vid)) break
            val download = state.downloadSongblockMap[vid]
            if (download != null && download.fileStatus==200) {
                return block.copy(cached = true)
            }
        }
        return null
    }

    fun resetBuffer() {
        runOnBackground(RebuildBufferAhead)
    }

    fun startCacheDownloads() {
        runOnBackground(StartCacheDownloads)
    }

    fun loadState() {
        // A missing or unreadable saved state falls back to the initial state.
        val loadedState = try { Paper.book().read("cacheState", CacheState.initial()) } catch (e: Exception) { CacheState.initial() }
        // The placeholder flag is cleared here, so later changes are persisted. The loaded
        // settings are then pushed to NetworkStateHolder before the connectivity check.
        setState(loadedState!!.copy(placeHolder = false))
        NetworkStateHolder.updateCacheSettings(loadedState.cacheSettings)
        NetworkStateHolder.checkConnectivity()
    }

}
