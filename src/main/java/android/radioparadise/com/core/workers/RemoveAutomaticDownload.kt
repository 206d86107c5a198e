/*
 * Returns a copy of the cache state with the given key removed from the automatic offline download
 * map. A key that is not present leaves the entries unchanged.
 */
package android.radioparadise.com.core.workers

class RemoveAutomaticDownload(
    private val key: String
) : (CacheState) -> CacheState {

    override fun invoke(currentState: CacheState): CacheState {

        val mutableMap = currentState
            .safeAutomaticOfflineDownloadMap
            .toMutableMap()

        mutableMap.remove(key)

        return currentState.copy(
            automaticOfflineDownloadMap = mutableMap.toMap()
        )
    }
}
