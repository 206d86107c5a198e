package playback

import android.app.Notification
import android.app.NotificationManager
import android.radioparadise.com.R
import android.radioparadise.com.core.app.App
import android.radioparadise.com.core.managers.PlayerManager
import app.download.ServiceCommander
import app.session.DeviceSession
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import server.ApiServer
import testing.AppTestRunner
import testing.waitFor

/** The main screen's play and skip buttons, through the audio service to the player. */
@RunWith(AppTestRunner::class)
class PlayStopSkipTest {
    private lateinit var out: AudioOut

    @Before
    fun listen() {
        // The listener is registered before the stream starts, so no bytes are missed.
        out = AudioOut()
    }

    @After
    fun tearDown() {
        stopPlaying()
        // The listener is static in the shadow, so it is removed here or it would keep collecting
        // in later tests.
        out.close()
    }

    /**
     * Play: the block the server starts with is fetched and heard, the player is no longer stopped,
     * the notification shows the song, the server is told it was played, and when the block ends
     * the player asks for the one after it.
     */
    @Test
    fun play() {
        val screen = MainScreenPlaying()
        // A non-empty URL means the first block has arrived.
        assertTrue(waitFor { PlayerManager.readState().songBlock.url.isNotEmpty() })
        val block = PlayerManager.readState().songBlock
        assertFalse(PlayerManager.readState().stopped)
        // The first block is asked for with action=start.
        assertTrue(requestsSince(screen.start).any { it.startsWith("GET /api/play?") && "action=start" in it })
        assertTrue(requestsSince(screen.start).contains(audioRequest(block.url)))
        assertTrue("audio reached the output", playUntil { out.size() > 0 })

        val notifications = shadowOf(App.instance.getSystemService(NotificationManager::class.java))
        assertTrue(waitFor {
            val song = PlayerManager.readState().songBlock.positionSongInfo
            // Notification id 1 must show the title of the song now playing.
            song.title.isNotEmpty() && notifications.getNotification(1)?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString() == song.title
        })
        val song = PlayerManager.readState().songBlock.positionSongInfo
        assertTrue(ApiServer.shared.songs.values.any { it.title == song.title })
        assertTrue("the play reached the server's history", waitFor {
            requestsSince(screen.start).any {
                // The "&" after the event number stops a prefix match, as with event=12 inside
                // event=123.
                it.startsWith("GET /api/update_history?") && "event=${song.event}&" in it && "player_id=${DeviceSession.instance.id()}" in it
            }
        })

        assertTrue("the block after it was asked for", playUntil {
            // The next block starts one event after this one ends, at end_event + 1.
            requestsSince(screen.start).any { it.startsWith("GET /api/play?") && "action=play" in it && "event=${block.end_event + 1}&" in it }
        })
    }

    /** Stop (the play button again): the player stops, the audio service ends, the server is told where it paused. */
    @Test
    fun stop() {
        val screen = MainScreenPlaying()
        assertTrue(playUntil { out.size() > 0 })
        // Without this pause the second press would be dropped as a repeat.
        userPause()
        screen.press(R.id.btn_play)
        // The service must have stopped itself, not been destroyed by the test.
        assertTrue(waitFor { PlayerManager.readState().stopped && shadowOf(screen.service).isStoppedBySelf })
        assertFalse(ServiceCommander.isRunning())
        val heard = out.size()
        playFor(3000)
        // Over 3 s of player clock the output must not grow at all.
        assertEquals("no audio after the stop", heard, out.size())
        val song = PlayerManager.readState().songBlock.positionSongInfo
        // The server's record for this device ends at the event of the song paused on.
        assertTrue("the pause reached the server", waitFor { ApiServer.shared.player(DeviceSession.instance.id())?.event == song.event })
    }

    /** Skip: the player asks the server to skip to the next song and plays the block it answers with. */
    @Test
    fun skip() {
        val screen = MainScreenPlaying()
        assertTrue(waitFor { PlayerManager.readState().songBlock.url.isNotEmpty() })
        userPause()
        // Skip asks for the event after the one playing: before + 1.
        val before = PlayerManager.readState().songBlock.positionSongInfo.event
        val from = seen()
        screen.press(R.id.btn_skip)
        assertTrue(waitFor {
            requestsSince(from).any { it.startsWith("GET /api/play?") && "action=skip" in it && "event=${before + 1}&" in it }
        })
        assertTrue(waitFor { PlayerManager.readState().songBlock.positionSongInfo.event == before + 1 })
        val url = PlayerManager.readState().songBlock.url
        assertTrue(waitFor { requestsSince(from).contains(audioRequest(url)) })
        assertFalse(PlayerManager.readState().stopped)
    }
}
