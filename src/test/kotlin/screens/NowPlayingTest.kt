/*
 * Tests the Now Playing screen of ActRPHD_ on several fronts. It checks that the artist, channel,
 * play icon, cover and rating follow the playing song. It checks that the skip, channel, play,
 * cache and left buttons act as labelled. It checks which layout is inflated for the tablet
 * qualifier, TV mode and overlay setting, and whether the window keeps the screen on. Finally it
 * checks the tablet overlay's slide, clock and burn-in movement. Layout variants are told apart by
 * the views they contain: a clock view marks an overlay, and btnLeft being a FancyButton marks TV.
 * end stops playback after every test.
 */
package screens

import android.app.UiModeManager
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.radioparadise.com.R
import android.radioparadise.com.core.app.App
import android.radioparadise.com.core.data.UserPrefs
import android.radioparadise.com.core.managers.PlayerManager
import android.radioparadise.com.core.slideshow.SlideCacheManager
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import app.download.SongDataCache
import com.cratorsoft.act.ActRPHD_
import mehdi.sakout.fancybuttons.FancyButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import store.RatingColors
import testing.AccountFixtures.mainActivity
import testing.AppTestRunner
import testing.ScreenFixtures.freshSlideCache
import testing.ScreenFixtures.play
import testing.ScreenFixtures.showsPlayingSong
import testing.ScreenFixtures.stopPlayback
import testing.ScreenFixtures.waitWithClock
import testing.startApp
import testing.waitFor
import java.time.Duration

/** The Now Playing screen (FragDisplay, the main activity's start destination). */
@RunWith(AppTestRunner::class)
class NowPlayingTest {
    @After fun end() = stopPlayback()

    private fun text(act: ActRPHD_, id: Int) = act.findViewById<TextView>(id).text.toString()

    /**
     * Reads the state on each call, so later calls see the song that replaced an earlier one.
     */
    private fun song() = PlayerManager.readState().songBlock.positionSongInfo

    /**
     * The !! assumes the nav controller already has a current destination.
     */
    private fun destination(act: ActRPHD_) = act.navController.currentDestination!!.id

    @Test fun displayFollowsThePlayingSong() {
        startApp()
        stopPlayback()
        // The Main Mix, as after a fresh install: an earlier test may have left the player on another channel.
        PlayerManager.reset()
        assertTrue(waitFor { PlayerManager.readState().placeHolder })
        val act = mainActivity()
        val welcome = act.findViewById<View>(R.id.txtWelcome)
        // The welcome text shows only before anything has played; after play it must be GONE.
        assertEquals(View.VISIBLE, welcome.visibility)

        play(act)
        val song = song()
        assertEquals(song.artist, text(act, R.id.txt_bottom_artist))
        assertEquals(PlayerManager.readState().songBlock.rpChannel.title, text(act, R.id.txt_playlist_option))
        assertEquals(View.GONE, welcome.visibility)
        val play = act.findViewById<FancyButton>(R.id.btn_play).iconImageObject
        // createdFromResId tells which drawable the icon was built from: ic_stop while playing,
        // ic_play once stopped.
        assertEquals(R.drawable.ic_stop, shadowOf(play.drawable).createdFromResId)
        // The cover fetched with the song's data (api/papi_info) replaces the placeholder.
        val cover = act.findViewById<ImageView>(R.id.img_cover)
        // Requiring the same song_id ensures the bitmap belongs to this song, not to one that
        // followed.
        assertTrue(waitFor { song().song_id == song.song_id && cover.drawable is BitmapDrawable })
        // Rated once the fetched song data is stored: storing it later would put back the rating it came with.
        assertTrue(waitFor { SongDataCache.readSongData(song.song_id)?.cover_base64 != null })

        // Rates the song "2". Both the rating text and the rating icon's tint must follow.
        SongDataCache.rateSong(song, "2")
        assertTrue(waitFor { text(act, R.id.txt_rating) == "2" })
        val icon = act.findViewById<FancyButton>(R.id.btn_rating).iconImageObject
        // The icon must carry an SRC_ATOP filter in the color RatingColors gives for rating "2".
        // The comparison relies on PorterDuffColorFilter equality, which compares color and mode.
        assertEquals(PorterDuffColorFilter(RatingColors.forRating("2").color, PorterDuff.Mode.SRC_ATOP), icon.colorFilter)

        // The next song of the stream takes its place.
        assertTrue(waitWithClock(60_000) { song().title != song.title && showsPlayingSong(act) })
    }

    /** The player drops a command that comes within 500 ms of the last one, as a double press. */
    private fun idleCommands() = waitFor(600) { false }

    @Test fun buttonsDoWhatTheySay() {
        startApp()
        val act = mainActivity()
        play(act)

        val first = song().song_id
        idleCommands()
        act.findViewById<View>(R.id.btn_skip).performClick()
        assertTrue(waitFor(30_000) { song().song_id != first && showsPlayingSong(act) })

        idleCommands()
        act.findViewById<View>(R.id.btn_music).performClick()
        // The popup's content is either the ListView itself or a group whose first child is the
        // ListView. Any other shape throws a ClassCastException here.
        val list = shadowOf(App.instance).latestPopupWindow.contentView.let { it as? ListView ?: (it as ViewGroup).getChildAt(0) as ListView }
        // The first position whose MenuItem is titled "Mellow Mix". The test fails with an
        // exception if there is none.
        val mellow = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).title == "Mellow Mix" }
        // Clicks that row with no view, passing the adapter's id for the position, as a tap on it
        // would.
        list.performItemClick(null, mellow, list.adapter.getItemId(mellow))
        assertTrue(waitFor(30_000) { text(act, R.id.txt_playlist_option) == "Mellow Mix" && showsPlayingSong(act) })

        idleCommands()
        act.findViewById<View>(R.id.btn_play).performClick()
        assertTrue(waitFor { PlayerManager.readState().stopped })
        val play = act.findViewById<FancyButton>(R.id.btn_play).iconImageObject
        assertTrue(waitFor { shadowOf(play.drawable).createdFromResId == R.drawable.ic_play })

        act.findViewById<View>(R.id.btn_cache).performClick()
        // The cache button navigates to nav_playlist. After popping back, the left button must
        // lead to nav_dashboard.
        assertEquals(R.id.nav_playlist, destination(act))
        act.navController.popBackStack()
        act.findViewById<View>(R.id.btnLeft).performClick()
        assertEquals(R.id.nav_dashboard, destination(act))
    }

    /** frag_display, frag_display_overlay (tablet + setting), frag_display_tv, frag_display_tv_overlay. */
    @Test fun layoutFollowsTvAndOverlaySetting() {
        startApp()
        UserPrefs.kenBurns = false
        UserPrefs.dataStore().putBoolean("pref_overlay_display", true)
        // Builds a fresh main activity on each call, reads which layout it inflated, and finishes
        // it. Returns "", "overlay", "tv" or "tvoverlay".
        fun layout(): String {
            val act = mainActivity()
            val overlay = act.findViewById<View>(R.id.clock) != null
            val tv = act.findViewById<View>(R.id.btnLeft) is FancyButton
            act.finish()
            return (if (tv) "tv" else "") + (if (overlay) "overlay" else "")
        }
        // Traced: on a phone with the overlay setting on, the result is "". sw600dp with it on
        // gives "overlay", and with it off gives "". TV mode with it off gives "tv", and turning
        // it on gives "tvoverlay".
        assertEquals("", layout())
        RuntimeEnvironment.setQualifiers("+sw600dp")
        assertEquals("overlay", layout())
        UserPrefs.dataStore().putBoolean("pref_overlay_display", false)
        assertEquals("", layout())
        shadowOf(App.instance.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        assertEquals("tv", layout())
        UserPrefs.dataStore().putBoolean("pref_overlay_display", true)
        assertEquals("tvoverlay", layout())
    }

    @Test fun keepsTheScreenOnByTheSettingOfItsDeviceKind() {
        startApp()
        fun keptOn(setting: String): Boolean {
            UserPrefs.dataStore().putBoolean(setting, true)
            val controller = Robolectric.buildActivity(ActRPHD_::class.java).setup()
            // Kotlin's infix and binds tighter than !=, so this is true when FLAG_KEEP_SCREEN_ON
            // is set after setup.
            val on = controller.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
            controller.pause()
            // Once paused, the activity must have cleared the flag, whichever setting turned it
            // on.
            assertEquals(0, controller.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // Turned off again so the next call sees only its own setting.
            UserPrefs.dataStore().putBoolean(setting, false)
            return on
        }
        // Without sw600dp only the phone setting keeps the screen on. With sw600dp only the tablet
        // setting does.
        assertTrue(keptOn("pref_keep_screen_on_phone"))
        assertFalse(keptOn("pref_keep_screen_on_tablet"))
        RuntimeEnvironment.setQualifiers("+sw600dp")
        assertTrue(keptOn("pref_keep_screen_on_tablet"))
        assertFalse(keptOn("pref_keep_screen_on_phone"))
    }

    /** Tablet overlay mode: a slide from the slideshow cache, the clock, and burn-in protection after 9 s + 2 s untouched. */
    @Test fun overlayShowsSlidesAndClockAndMovesForBurnIn() {
        // The tablet qualifier and a fresh slide cache are set up before startApp, because the
        // app's start is what fetches the slides.
        RuntimeEnvironment.setQualifiers("+sw600dp")
        freshSlideCache()
        startApp()
        UserPrefs.kenBurns = false
        for (key in listOf("pref_overlay_display", "pref_clock", "pref_burn_in_protection")) UserPrefs.dataStore().putBoolean(key, true)
        // The start of the app fetches the slides (api/generic_images).
        assertTrue(waitFor { SlideCacheManager.nextSlide() != null })
        val act = mainActivity()
        val slide = act.findViewById<FrameLayout>(R.id.img_slide)
        // Waits, moving the clock, until the slide frame's first child is an ImageView that has a
        // drawable.
        assertTrue(waitWithClock { (slide.getChildAt(0) as? ImageView)?.drawable != null })
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.clock).visibility)

        val bottom = act.findViewById<View>(R.id.wrapper_overlay_bottom)
        val songText = act.findViewById<View>(R.id.ll_wrapper_overlay)
        assertEquals(1f, bottom.alpha)
        // 13 s is past the 9 s + 2 s untouched period. The bottom bar must be fully transparent by
        // then, and the song text must have moved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13))
        assertEquals(0f, bottom.alpha)
        assertTrue(songText.translationX != 0f || songText.translationY != 0f)

        val now = SystemClock.uptimeMillis()
        // A touch on the overlay, followed by 100 ms of main-looper time, must bring the bottom
        // bar back to full alpha and the song text back to translationX 0.
        act.findViewById<View>(R.id.touch_overlay).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(1f, bottom.alpha)
        assertEquals(0f, songText.translationX)
    }
}
