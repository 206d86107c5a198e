/*
 * Drives playback from outside the app's screens: through the three action buttons of notification
 * 1, and through broadcasts sent to RemoteReceiver. Each command is followed by a wait for its
 * effect on the player state, on whether the audio service still runs, or on the shared server's
 * request log. userPause separates commands so none is dropped as a repeat. Where a command should
 * start playback, runAudioService runs the service the app asked for.
 */
package playback

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.radioparadise.com.core.app.App
import android.radioparadise.com.core.managers.PlayerManager
import android.radioparadise.com.core.receiver.RemoteReceiver
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import testing.AppTestRunner
import testing.runAudioService
import testing.waitFor

/** The notification's buttons and the other intents RemoteReceiver takes (widget, notification). */
@RunWith(AppTestRunner::class)
class RemoteControlTest {

    /**
     * Leaves the player stopped and no audio service for the next test.
     */
    @After
    fun tearDown() = stopPlaying()

    private fun notification(): Notification {
        val manager = shadowOf(App.instance.getSystemService(NotificationManager::class.java))
        // Waits until notification 1 carries exactly three actions. The !! then relies on the wait
        // having found it.
        assertTrue(waitFor { manager.getNotification(1)?.actions?.size == 3 })
        return manager.getNotification(1)!!
    }

    /** The button labelled [label] on the playback notification, pressed. */
    private fun pressOnNotification(label: String) {
        // first throws if no action has this title. The titles follow the state: "Pause" while
        // playing, "Play" once stopped.
        notification().actions.first { it.title == label }.actionIntent.send()
    }

    /** Pause stops, the toggle then plays again, Skip skips, Stop stops. */
    @Test
    fun notificationButtons() {
        MainScreenPlaying()
        assertTrue(waitFor { !PlayerManager.readState().stopped })
        userPause()
        pressOnNotification("Pause")
        assertTrue(waitFor { stoppedAndServiceGone() })
        userPause()

        // Resetting from means each check only sees requests made after this press.
        var from = seen()
        pressOnNotification("Play")
        runAudioService()
        assertTrue(waitFor { !PlayerManager.readState().stopped && requestsSince(from).any { it.startsWith("GET /audio/") } })
        userPause()

        from = seen()
        pressOnNotification("Skip")
        assertTrue(waitFor { requestsSince(from).any { it.startsWith("GET /api/play?") && "action=skip" in it } })
        userPause()

        pressOnNotification("Stop")
        assertTrue(waitFor { stoppedAndServiceGone() })
    }

    /** The "play" intent starts the stream, a "toggle" stops it; "skip" while stopped starts it again. */
    @Test
    fun playToggleAndSkipIntents() {
        startOnLiveStream()
        val app = App.instance
        // An explicit broadcast aimed at RemoteReceiver with the given action, like the widget's
        // intents.
        fun send(action: String) = app.sendBroadcast(Intent(app, RemoteReceiver::class.java).setAction(action))
        var from = seen()
        send(RemoteReceiver.playAction)
        runAudioService()
        assertTrue(waitFor { !PlayerManager.readState().stopped && requestsSince(from).any { it.startsWith("GET /audio/") } })
        userPause()
        send(RemoteReceiver.toggleAction)
        assertTrue(waitFor { stoppedAndServiceGone() })
        userPause()

        from = seen()
        send(RemoteReceiver.skipAction)
        runAudioService()
        // Skip while stopped must start the stream with an action=start request, not ask for a
        // skip.
        assertTrue(waitFor { !PlayerManager.readState().stopped && requestsSince(from).any { "action=start" in it } })
    }
}
