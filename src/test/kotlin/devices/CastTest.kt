package devices

import android.radioparadise.com.R
import android.view.View
import com.cratorsoft.act.ActRPHD_
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import playback.PlaybackManager
import testing.AppTestRunner
import testing.ScreenFixtures.stopPlayback
import testing.runAudioService
import testing.startApp
import testing.waitFor

/** With the Cast stand-in (no devices, no session). */
@RunWith(AppTestRunner::class)
class CastTest {

    @After
    fun end() = stopPlayback()

    /** No cast device: Now Playing hides the cast button and its play button plays on this device. */
    @Test
    fun noDevicePlaysLocallyWithCastButtonHidden() {
        startApp()
        // Stopped first, so the play click starts playback instead of stopping it.
        stopPlayback()
        val act = Robolectric.buildActivity(ActRPHD_::class.java).setup().get()
        // INVISIBLE, not GONE: the button keeps its place in the layout.
        assertEquals(View.INVISIBLE, act.findViewById<View>(R.id.btnCast).visibility)

        act.findViewById<View>(R.id.btn_play).performClick()
        runAudioService()
        assertTrue(waitFor(LONG) { playing() })
        // Playback must be on this device, not through a cast session.
        assertFalse(PlaybackManager.readState().isCasting())
    }
}
