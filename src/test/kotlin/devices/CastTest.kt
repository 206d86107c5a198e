package devices

import android.radioparadise.com.R
import android.radioparadise.com.core.chromecast.CastSessionManager
import android.radioparadise.com.core.managers.ChannelManager
import android.radioparadise.com.core.managers.PlayerManager
import android.view.View
import app.download.PlaybackController
import com.cratorsoft.act.ActRPHD_
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import playback.PlaybackManager
import testing.AppTestRunner
import testing.startApp
import testing.waitFor

/** With the Cast stand-in (no devices, no session). */
@RunWith(AppTestRunner::class)
class CastTest {

    @After
    fun end() = quiet()

    /** No cast device: Now Playing hides the cast button and its play button plays on this device. */
    @Test
    fun noDevicePlaysLocallyWithCastButtonHidden() {
        startApp()
        stopped()
        val act = Robolectric.buildActivity(ActRPHD_::class.java).setup().get()
        assertEquals(View.INVISIBLE, act.findViewById<View>(R.id.btnCast).visibility)

        act.findViewById<View>(R.id.btn_play).performClick()
        runAudioService()
        assertTrue(waitFor(LONG) { playing() })
        assertFalse(PlaybackManager.readState().isCasting())
    }

    /** Without a session, PlaybackController's casting checks send channel change, skip and toggle to the local player. */
    @Test
    fun castBranchesRunLocallyWithoutSession() {
        startApp()
        stopped()
        PlaybackController.startStream()
        runAudioService()
        assertTrue(waitFor(LONG) { playing() })
        assertNull(CastSessionManager.getCastSession())
        settle()

        val other = ChannelManager.currentState().channelMap.keys.first { it != PlayerManager.readState().songBlock.rpChannel.chan }
        PlaybackController.changeChannel(ChannelManager.getChannelById(other))
        assertTrue(waitFor(LONG) { playing() && PlayerManager.readState().songBlock.rpChannel.chan == other })
        settle()

        val song = PlayerManager.readState().songBlock.positionSongInfo.event
        PlaybackController.skipSong()
        assertTrue(waitFor(LONG) { PlayerManager.readState().songBlock.positionSongInfo.event != song })
        settle()

        PlaybackController.togglePlayStop()
        assertTrue(waitFor(LONG) { PlayerManager.readState().stopped })
    }
}
