package cleanup

import app.download.CacheDownloadManager

/**
 * Removes downloaded blocks that the loaded cache state no longer keeps.
 */
object DataCleaner {
    fun refresh() {
        // Only asks CacheDownloadManager for the cleanup; nothing else is done here.
        CacheDownloadManager.requestCleanup()
    }
}
