/*
 * Reducer returning a copy of the cache state whose automatic download map holds this download
 * under its key, replacing any earlier entry.
 */
package android.radioparadise.com.core.workers

internal class AddAutomaticDownload(private val download: AutomaticOfflineDownload) :
    (CacheState) -> CacheState {
    override fun invoke(it: CacheState): CacheState {
        val key = download.key
        return it.copy(
            automaticOfflineDownloadMap = it.safeAutomaticOfflineDownloadMap.toMutableMap().apply {
                this[key] = download
            }.toMap()
        )
    }
}
