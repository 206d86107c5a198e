/*
 * Drives the home-screen widget through Robolectric's AppWidgetManager shadow. A widget is created
 * for WidgetReceiver, then the test reads its title, artist and play/pause icon and taps its
 * buttons, checking each against PlayerManager's state. The local helpers call getViewFor on every
 * use, so each read sees the widget's latest views.
 */
package devices

import android.appwidget.AppWidgetManager
import android.radioparadise.com.R
import android.radioparadise.com.core.managers.PlayerManager
import android.radioparadise.com.core.receiver.WidgetReceiver
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import testing.AppTestRunner
import testing.ScreenFixtures.stopPlayback
import testing.runAudioService
import testing.startApp
import testing.waitFor

@RunWith(AppTestRunner::class)
class WidgetTest {

    @After
    fun end() = stopPlayback()

    /** The home-screen widget shows the song playing; its buttons play, skip and pause. */
    @Test
    fun widgetShowsSongAndButtonsPlaySkipPause() {
        val app = startApp()
        stopPlayback()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(WidgetReceiver::class.java, R.layout.widget)
        fun text(v: Int) = widgets.getViewFor(id).findViewById<TextView>(v).text.toString()
        // createdFromResId is the drawable resource the ImageView was given, which the checks
        // compare with ic_play and ic_pause.
        fun icon() = shadowOf(widgets.getViewFor(id).findViewById<ImageView>(R.id.playPause).drawable).createdFromResId
        fun tap(v: Int) = widgets.getViewFor(id).findViewById<ImageView>(v).performClick()
        fun showsSong() = PlayerManager.readState().songBlock.positionSongInfo.let { text(R.id.title) == it.title && text(R.id.artist) == it.artist }
        assertEquals(R.drawable.ic_play, icon())

        tap(R.id.playPause)
        runAudioService()
        assertTrue(waitFor(LONG) { playing() && showsSong() })
        assertEquals(R.drawable.ic_pause, icon())
        // The 700 ms wait keeps the next tap from falling inside the 500 ms window in which
        // repeated commands are dropped.
        settle()

        val song = text(R.id.title)
        tap(R.id.skip)
        assertTrue(waitFor(LONG) { text(R.id.title) != song && showsSong() })
        settle()

        tap(R.id.playPause)
        // A second tap on the same button stops playback. The icon is checked only after the
        // stopped state is seen.
        assertTrue(waitFor(LONG) { PlayerManager.readState().stopped })
        assertTrue(waitFor(LONG) { icon() == R.drawable.ic_play })
    }
}
