package devices

import android.content.Intent
import android.radioparadise.com.core.app.App
import android.radioparadise.com.core.managers.PlayerManager
import android.radioparadise.com.core.service.AudioService
import app.download.PlaybackController
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import testing.waitFor

/** How long playback and network steps may take on a busy machine. */
const val LONG = 30_000L

/** Android runs the AudioService the app asked for (a service already running gets the command directly). */
fun runAudioService() {
    var started: Intent? = null
    waitFor(LONG) {
        started = shadowOf(App.instance).nextStartedService
        started?.component?.className == AudioService::class.java.name
    }
    if (started?.component?.className != AudioService::class.java.name) return
    // Android destroys a service that stopped itself, and hands a new start to one still running.
    val running = AudioService.service.get()
    if (running != null && !shadowOf(running).isStoppedBySelf) {
        running.onStartCommand(started, 0, 2)
        return
    }
    running?.onDestroy()
    Robolectric.buildService(AudioService::class.java, started).create().startCommand(0, 1)
}

/** The player is stopped, whatever an earlier test left playing; the next command is not "recent". */
fun stopped() {
    if (!PlayerManager.readState().stopped) PlaybackController.stopStream(true)
    waitFor(LONG) { PlayerManager.readState().stopped }
    settle()
}

/** Lets PlaybackController's 500 ms window for repeated commands pass. */
fun settle() = waitFor(700) { false }

/**
 * Ends a test with nothing in flight: Robolectric empties the main looper's queue between tests, and a
 * dropped task would leave a thread waiting on the main thread, or a LiveData post pending, for good.
 */
fun quiet() {
    stopped()
    waitFor(1500) { false }
}

fun playing(): Boolean = PlayerManager.readState().let { !it.stopped && it.songBlock.positionSongInfo.title.isNotEmpty() }
