package android.radioparadise.com.core.workers

import app.download.PlaybackController

/**
 * Lifts the pause on offline downloads before starting a cache-only download.
 */
object StartCacheDownloads : () -> Unit {
    override fun invoke() {
        val stateHolder = CacheManager.instance
        // Merged first, so the download started next does not see the pause.
        stateHolder.mergeState(UnpauseOfflineDownloads)
        PlaybackController.instance.startDownloading("download_cache_only")
    }
}
