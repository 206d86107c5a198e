/*
 * Checks two display choices. On a sw600dp configuration, the overlay switch makes Now Playing use
 * a layout containing ll_wrapper_overlay. The Ken Burns switch on the slideshow page flips
 * UserPrefs.kenBurns.
 */
package settings

import android.radioparadise.com.R
import android.radioparadise.com.core.data.UserPrefs
import android.radioparadise.com.dialogs.settings.FragSettingsDisplay
import android.radioparadise.com.dialogs.settings.FragSettingsSlideshow
import android.view.View
import androidx.preference.Preference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import testing.AppTestRunner
import testing.waitFor

@RunWith(AppTestRunner::class)
class DisplaySettingsTest {

    @After
    fun settleBackground() = settle()

    /** On a tablet, the overlay switch on the display page makes Now Playing use the overlay layout. */
    @Test
    @Config(qualifiers = "sw600dp")
    fun overlaySwitchPicksNowPlayingLayout() {
        val act = startMain()
        // The overlay wrapper is absent before the switch, so finding it later is due to the
        // click.
        assertNull(act.findViewById<View>(R.id.ll_wrapper_overlay))
        val page = act.openPage("pref_display_screen") as FragSettingsDisplay
        page.findPreference<Preference>("pref_overlay_display")!!.performClick()

        // Returning to now playing shows it again with the new setting; the wait on btn_play
        // ensures it has appeared before the check.
        act.navController.popBackStack(R.id.nav_now_playing, false)
        waitFor { act.findViewById<View>(R.id.btn_play) != null }
        assertNotNull(act.findViewById<View>(R.id.ll_wrapper_overlay))
    }

    /** The slideshow page's Ken Burns switch reaches the setting the slides read. */
    @Test
    fun kenBurnsSwitchReachesSlides() {
        val page = startMain().openPage("pref_slideshow_screen") as FragSettingsSlideshow
        // Compared with its starting value, so the check passes whatever the setting was before.
        val was = UserPrefs.kenBurns
        page.findPreference<Preference>("pref_ken_burns_effect")!!.performClick()
        assertEquals(!was, UserPrefs.kenBurns)
    }
}
