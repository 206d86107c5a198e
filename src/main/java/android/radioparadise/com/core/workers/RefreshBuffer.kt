/*
 * Rebuilds the cache groups and summary from the current state. Then, depending on the action, it
 * applies cache-ahead defaults from the player state ("refresh_buffer") or starts downloading all
 * ("refresh_downloads"). Any other action only rebuilds.
 */
package android.radioparadise.com.core.workers

import app.download.CacheDownloadManager
import android.radioparadise.com.core.managers.PlayerManager

class RefreshBuffer(
    private val action: String,
) : () -> Unit {
    override fun invoke() {
        val stateHolder = CacheManager.instance
        var prevState = stateHolder.readState()
        // When buffer-ahead is off, the cache-ahead group is cleared and the state read again, so
        // the rebuild does not carry a stale cache-ahead group.
        if (!prevState.cacheSettings.bufferAheadEnabled()) {
            stateHolder.mergeState(ClearCacheAheadGroup)
            prevState = stateHolder.readState()

        }
        val newState = stateHolder.rebuildState(
            bufferAheadMinutes = prevState.cacheSettings.bufferAheadMinutes,
            groupCacheAhead = prevState.cacheGroupCacheAhead,
            groupSongblockMap = prevState.cacheGroupSongblockMap,
            downloadSongblockMap = prevState.downloadSongblockMap,
        )
        stateHolder.mergeState(ApplyRebuiltGroups(newState))


        // prevState is the read made before the rebuild merge, so the enabled check uses the
        // settings from that read.
        if (action == "refresh_buffer") {
            if (prevState.cacheSettings.bufferAheadEnabled()) {
                val playerState = PlayerManager.instance.readState()
                stateHolder.cacheAheadDefaults(playerState)
            }
        } else if (action == "refresh_downloads") {
            CacheDownloadManager.instance.downloadAll()
        }
    }
}
