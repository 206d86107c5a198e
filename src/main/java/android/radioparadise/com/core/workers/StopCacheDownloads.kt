package android.radioparadise.com.core.workers

import app.download.PlaybackController

/**
 * Turns buffer-ahead off in the settings before starting a cache-only download.
 */
object StopCacheDownloads : () -> Unit {
    override fun invoke() {
        val stateHolder = CacheManager.instance
        stateHolder.mergeState(DisableCacheSettings)
        PlaybackController.instance.startDownloading("download_cache_only")
    }
}
