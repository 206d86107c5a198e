package android.radioparadise.com.core.workers

import android.radioparadise.com.core.managers.RpChannel
import app.api.ApiClient
import io.sentry.Sentry

/**
 * Fetches the next [durationMinutes] of a channel after its newest cached or heard event, adds the
 * blocks to the channel's offline group and starts the downloads.
 */
internal class EnqueueBlock(
    private val rpChannel: RpChannel,
    private val bitRate: Int,
    private val need128: Boolean,
    private val durationMinutes: Int
) : () -> Unit {
    override fun invoke() {
        val mgr = CacheManager
        try {
            // max is the newest end event already held for the channel, so the answer continues
            // after it instead of repeating blocks.
            val response = ApiClient.api.get_cache(
                chan = rpChannel.chan,
                bitrate = bitRate,
                length = durationMinutes,
                max = mgr.latestEndEvent(rpChannel)
            ).execute().body() ?: return
            // An answer without blocks adds nothing
            if (response.block.isEmpty()) return
            val group = mgr.buildCacheGroup(response, rpChannel, bitRate)
            val state = mgr.readState()
            // toSortedMap makes a new map, so the state just read stays untouched until the merge.
            val groups = state.cacheGroupSongblockMap.toSortedMap()
            val existing = groups[group.cacheGroupSongblockId]
            // A group with the same id keeps its earlier blocks and gains the new ones instead of
            // being replaced.
            groups[group.cacheGroupSongblockId] = if (existing != null) mgr.mergeCacheGroups(group, existing) else group
            val newState = mgr.rebuildState(
                state.cacheSettings.bufferAheadMinutes,
                state.cacheGroupCacheAhead,
                groups,
                state.downloadSongblockMap
            )
            mgr.mergeState(ApplyRebuiltGroups(newState))
        } catch (e: Exception) {
            Sentry.captureException(e)
            return
        }
        // Reached only when a group was stored; empty answers and failures return before the
        // refresh.
        mgr.postRefresh("refresh_downloads")
    }
}
