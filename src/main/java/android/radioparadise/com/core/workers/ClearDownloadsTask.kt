/*
 * Asks the download manager to clean up and changes nothing else.
 */
package android.radioparadise.com.core.workers

import app.download.CacheDownloadManager

object ClearDownloadsTask : () -> Unit {
    override fun invoke() {
        CacheDownloadManager.instance.requestCleanup()
    }
}
