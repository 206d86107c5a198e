/*
 * Turns buffer-ahead off in the settings, then restarts downloading if a download was running on
 * entry, or stops downloading otherwise.
 */
package android.radioparadise.com.core.workers

import app.download.PlaybackController

object TurnOffBufferAhead : () -> Unit {
    override fun invoke() {
        val stateHolder = CacheManager.instance
        // This is read before the merge, so the downloading check reflects the state at entry.
        val currentState = stateHolder.readState()
        stateHolder.mergeState(DisableBufferAhead)

        if (currentState.downloading) {
            PlaybackController.instance.restartDownloading()
        } else {
            PlaybackController.instance.stopDownloading()
        }
    }

}
