package android.radioparadise.com.core.workers

import android.radioparadise.com.core.managers.PlayerState
import app.api.ApiClient
import app.download.PlaybackController
import io.sentry.Sentry

/**
 * Moves the cache-ahead group to the playing songblock: blocks already played are dropped and,
 * when less than the buffer-ahead length lies ahead, the next blocks are fetched and downloaded.
 * Work started under an older [trigger] stops.
 */
internal class SyncCacheAheadPosition(
    private val trigger: String,
    private val playerState: PlayerState
) : () -> Unit {
    override fun invoke() {
        val mgr = CacheManager
        val state = mgr.readState()
        // Returns at once when a newer sync renewed the trigger or buffering ahead is off.
        if (state.trigger != trigger || !state.cacheSettings.bufferAheadEnabled()) return
        val songBlock = playerState.songBlock
        val channel = songBlock.rpChannel
        val bitrate = state.cacheSettings.audioQuality
        // A group of another channel or bitrate is replaced
        val old = state.cacheGroupCacheAhead
            ?.takeIf { it.rpChannel.chan == channel.chan && it.bitrate == bitrate }
            ?.let { mgr.dropBlocksBefore(it, songBlock.event) }
        // The server's length limit, when it gives one, caps the buffer
        val limitMillis = state.cacheSettings.excludedIds.map { it.cache_length_millis_max }.filter { it > 0L }.minOrNull()
        // Example: 30 minutes is 1800000 ms, cut to 600000 by a limit of 600000.
        val targetMillis = minOf(60000L * state.cacheSettings.bufferAheadMinutes, limitMillis ?: Long.MAX_VALUE)
        // Only blocks after the playing one count; the playing block adds nothing.
        val aheadMillis = old?.cacheSongblockMap?.values?.filter { it.event > songBlock.event }?.sumOf { it.length } ?: 0L
        var group = old
        try {
            if (aheadMillis < targetMillis) {
                val response = ApiClient.api.get_cache(
                    chan = channel.chan,
                    bitrate = bitrate,
                    length = ((targetMillis - aheadMillis + 59999) / 60000).toInt(),
                    max = maxOf(old?.end_event ?: 0L, songBlock.end_event)
                ).execute().body()
                if (response != null && response.block.isNotEmpty()) {
                    val fetched = mgr.buildCacheGroup(response, channel, bitrate, cacheAhead = true)
                    group = if (old != null) mgr.mergeCacheGroups(fetched, old) else fetched
                }
            }
        } catch (e: Exception) {
            // A failed fetch still moves the old group to the playing block.
            Sentry.captureException(e)
        }
        // With no old group and nothing fetched, the state is not touched.
        if (group == null) return
        group = group.copy(positionSongBlockId = songBlock.cacheSongblockId)
        val current = mgr.readState()
        // A newer sync has started meanwhile
        if (current.trigger != trigger) return
        val newState = mgr.rebuildState(
            current.cacheSettings.bufferAheadMinutes,
            group,
            current.cacheGroupSongblockMap,
            current.downloadSongblockMap
        )
        mgr.mergeState(ApplyRebuiltGroups(newState))
        // A download starts only when the rebuilt summary shows the buffer incomplete.
        if (!newState.cacheSummary.cacheAheadComplete) {
            PlaybackController.startDownloading("download_buffer_only")
        }
    }
}
