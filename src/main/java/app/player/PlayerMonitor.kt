package app.player

import android.radioparadise.com.core.data.UserPrefs
import app.download.PlaybackController

/**
 * Ticked once a minute by the audio service: runs the sleep timer.
 */
object PlayerMonitor {
    // A timer that ran out longer ago than this was missed while nothing played; it is dropped.
    private const val MISSED_AFTER_MS = 2 * 60_000L

    fun tick() {
        val sleepAt = UserPrefs.sleepAt
        val now = System.currentTimeMillis()
        // 0 means no timer set; a time still ahead waits for a later tick.
        if (sleepAt == 0L || sleepAt > now) return
        // Cleared before stopping, so no later tick acts on the same timer.
        UserPrefs.sleepAt = 0L
        // Ran out 90 s ago: playback stops. Ran out 3 min ago: the timer is only cleared.
        if (now - sleepAt < MISSED_AFTER_MS) {
            PlaybackController.stopStream(true)
        }
    }
}
