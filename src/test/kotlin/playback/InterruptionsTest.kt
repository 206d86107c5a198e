package playback

import android.content.Intent
import android.app.Service
import android.radioparadise.com.core.service.AudioService
import android.radioparadise.com.core.service.DownloadService
import app.download.PlaybackCommand
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowPowerManager
import testing.startApp
import android.media.AudioManager
import android.os.Handler
import android.radioparadise.com.core.app.App
import android.radioparadise.com.core.data.UserPrefs
import android.radioparadise.com.core.managers.PlayerManager
import android.radioparadise.com.core.service.InCallService
import android.radioparadise.com.core.workers.ExoWorker
import android.telephony.TelephonyManager
import app.download.NetworkStateHolder
import app.download.ServiceCommander
import app.player.PlayerMonitor
import com.google.android.exoplayer2.ExoPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import testing.AppTestRunner
import testing.ScreenFixtures.goOffline
import testing.ScreenFixtures.goOnline
import testing.waitFor
import java.util.concurrent.atomic.AtomicReference

/** What stops or pauses a playing stream: headphones, the sleep timer, a phone call, the network. */
@RunWith(AppTestRunner::class)
class InterruptionsTest {
    /** The network state holder outlives the test: one that went offline comes back for the next. */
    @After
    fun tearDown() {
        // Playback is stopped before the network comes back, so a test left offline cannot start a
        // fetch.
        stopPlaying()
        goOnline()
    }

    /** Headphones unplugged (audio becoming noisy): the stream stops. */
    @Test
    fun headphonesUnplugged() {
        MainScreenPlaying()
        // Playback starts on other threads, so the test waits for it.
        assertTrue(waitFor { !PlayerManager.readState().stopped })
        // This is the broadcast the system sends when audio output leaves the headphones.
        App.instance.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        assertTrue(waitFor { stoppedAndServiceGone() })
    }

    /**
     * The sleep timer (armed as its dialog arms it): the service's monitor leaves the stream playing
     * before it is due and drops a timer missed long ago; once due it stops the stream.
     */
    @Test
    fun sleepTimer() {
        MainScreenPlaying()
        assertTrue(waitFor { !PlayerManager.readState().stopped })
        // Armed five minutes ahead, the timer is not yet due: the first tick must leave playback
        // alone.
        UserPrefs.setSleepTimerMinutes(5)
        PlayerMonitor.tick()
        // A timer ten minutes overdue counts as missed. The tick clears it to 0 instead of
        // stopping.
        UserPrefs.sleepAt = System.currentTimeMillis() - 10 * 60_000L
        PlayerMonitor.tick()
        assertEquals(0L, UserPrefs.sleepAt)
        // This waitFor is expected to time out after 1.5 s with the stream still playing.
        assertFalse(waitFor(1500) { PlayerManager.readState().stopped })

        UserPrefs.sleepAt = System.currentTimeMillis() - 1000 // its time has come
        // Only one second late, the timer is due rather than missed, so this tick stops the stream
        // and the service.
        PlayerMonitor.tick()
        assertTrue(waitFor { stoppedAndServiceGone() })
    }

    /**
     * A phone call takes the audio focus: the player pauses (the service stays, nothing plays on);
     * when the call ends it plays on where it was, without starting the stream anew.
     */
    @Test
    fun phoneCall() {
        MainScreenPlaying() // no time has passed yet: the player is still at the start of its block
        val phone = shadowOf(App.instance.getSystemService(TelephonyManager::class.java))
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING)
        // The listener of the app's last focus request is called as the system would call it when
        // a call takes focus.
        shadowOf(App.audioManager).lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        // Both the player state and ExoPlayer's own flag must say paused. A missing player gives
        // null, which fails.
        assertTrue(waitFor { PlayerManager.readState().stopped && playWhenReady() == false })
        // The call makes the app start InCallService, which is run here as Android would run it.
        runStartedService(InCallService::class.java)
        // Counting starts after the pause, so only requests made during the call are checked.
        val from = seen()
        playFor(3000)
        assertTrue("paused, not stopped", ServiceCommander.isRunning())
        assertFalse("nothing played on during the call", requestsSince(from).any { it.startsWith("GET /api/play?") })

        phone.setCallState(TelephonyManager.CALL_STATE_IDLE)
        assertTrue(waitFor { !PlayerManager.readState().stopped })
        // A resumed player asks for the next block with action=play. A stream started anew would
        // send action=start.
        assertTrue("it plays on to the next block", playUntil { requestsSince(from).any { "action=play" in it } })
        assertFalse(requestsSince(from).any { "action=start" in it })
    }

    /** A start-call command whose name was put together at run time pauses like the app's own: the service stays. */
    @Test
    fun startCallNamedAtRunTimePauses() {
        MainScreenPlaying()
        assertTrue(waitFor { !PlayerManager.readState().stopped })
        // The name is built at run time, so it is a different String object from any "Start Call"
        // literal. It must match by content to pause.
        val name = listOf("Start", "Call").joinToString(" ")
        ServiceCommander.dispatch(PlaybackCommand(System.currentTimeMillis(), name = name, isStopped = true))
        // This waitFor is expected to time out after 2 s with the service still running.
        assertFalse("paused, not stopped", waitFor(2000) { !ServiceCommander.isRunning() })
    }

    /** Each service started again while it runs holds one set of locks, and none once destroyed. */
    @Test
    fun servicesStartedTwiceReleaseTheirLocks() {
        startApp()
        fun <T : Service> startedTwice(cls: Class<T>) {
            // This is the intent the app sends to start the stream: action plus the command in
            // CommandState.
            val intent = Intent(App.instance, cls).setAction("Start Stream").putExtra("CommandState", PlaybackCommand(name = "Start Stream"))
            // The first start takes the wake lock that is kept below as first.
            val controller = Robolectric.buildService(cls, intent).create().startCommand(0, 1)
            val first = ShadowPowerManager.getLatestWakeLock()
            // A second start while running must not leave the first lock held.
            controller.startCommand(0, 2)
            controller.destroy()
            // After destroy, neither the first lock nor the latest may still be held.
            assertFalse(cls.simpleName, first.isHeld || ShadowPowerManager.getLatestWakeLock().isHeld)
        }
        startedTwice(AudioService::class.java)
        startedTwice(DownloadService::class.java)
        startedTwice(InCallService::class.java)
    }

    /** Whether the audio worker's ExoPlayer (private to it; read on its thread) is set to play. */
    private fun playWhenReady(): Boolean? {
        // Reads the private player field of the ExoWorker object by reflection.
        val player = ExoWorker::class.java.getDeclaredField("player").apply { isAccessible = true }.get(ExoWorker) as ExoPlayer?
        val answer = AtomicReference<Boolean>()
        // ExoPlayer must be read on its own looper's thread, so the read is posted there. Without
        // a player the result is null.
        Handler(player?.applicationLooper ?: return null).post { answer.set(player.playWhenReady) }
        // After 2 s the test gives up, and the answer may still be null.
        waitFor(2000) { answer.get() != null }
        return answer.get()
    }

    /** The network lost while streaming: the block plays out, no further block is asked for, the stream stops. */
    @Test
    fun networkLost() {
        MainScreenPlaying()
        assertTrue(waitFor { !PlayerManager.readState().stopped })
        goOffline()
        // Counting starts once offline: no block may be asked for from here on.
        val from = seen()
        assertTrue(playUntil { stoppedAndServiceGone() })
        assertFalse(requestsSince(from).any { it.startsWith("GET /api/play?") })
        assertFalse(NetworkStateHolder.isDataAllowed())
    }
}
