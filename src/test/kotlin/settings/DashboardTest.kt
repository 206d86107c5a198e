/*
 * Opens each settings dashboard entry in turn and checks that it shows the expected host and page
 * fragments. The host's toolbar must carry the label of the navigation destination, and its up
 * arrow must return to FragSettingsMain. Several keys share a page class (mobile with audio, data
 * with cache, help with main), each under its own host. The loop reuses one activity, so each
 * round relies on the previous up press having returned to the dashboard.
 */
package settings

import android.radioparadise.com.R
import android.radioparadise.com.dialogs.settings.FragSettingsAudio
import android.radioparadise.com.dialogs.settings.FragSettingsAudioNav
import android.radioparadise.com.dialogs.settings.FragSettingsAutomaticDownloads
import android.radioparadise.com.dialogs.settings.FragSettingsAutomaticDownloadsNav
import android.radioparadise.com.dialogs.settings.FragSettingsCache
import android.radioparadise.com.dialogs.settings.FragSettingsCacheNav
import android.radioparadise.com.dialogs.settings.FragSettingsDataNav
import android.radioparadise.com.dialogs.settings.FragSettingsDisplay
import android.radioparadise.com.dialogs.settings.FragSettingsDisplayNav
import android.radioparadise.com.dialogs.settings.FragSettingsHelpNav
import android.radioparadise.com.dialogs.settings.FragSettingsMain
import android.radioparadise.com.dialogs.settings.FragSettingsMobileNav
import android.radioparadise.com.dialogs.settings.FragSettingsSlideshow
import android.radioparadise.com.dialogs.settings.FragSettingsSlideshowNav
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import testing.AppTestRunner
import testing.waitFor

@RunWith(AppTestRunner::class)
class DashboardTest {

    @After
    fun settleBackground() = settle()

    /** Each dashboard entry opens its host: a toolbar titled with the destination over the page. */
    @Test
    fun eachPageOpensFromTheDashboard() {
        val act = startMain()
        val pages = listOf(
            Triple("pref_audio_screen", FragSettingsAudioNav::class, FragSettingsAudio::class),
            Triple("pref_mobile_screen", FragSettingsMobileNav::class, FragSettingsAudio::class),
            Triple("pref_cache_screen", FragSettingsCacheNav::class, FragSettingsCache::class),
            Triple("pref_data_screen", FragSettingsDataNav::class, FragSettingsCache::class),
            Triple("pref_automatic_downloads_screen", FragSettingsAutomaticDownloadsNav::class, FragSettingsAutomaticDownloads::class),
            Triple("pref_display_screen", FragSettingsDisplayNav::class, FragSettingsDisplay::class),
            Triple("pref_slideshow_screen", FragSettingsSlideshowNav::class, FragSettingsSlideshow::class),
            Triple("pref_help_screen", FragSettingsHelpNav::class, FragSettingsMain::class),
        )
        // Each triple is a preference key, the host fragment class expected on screen, and the
        // page class openPage returns. The key doubles as the assertion message.
        for ((key, host, page) in pages) {
            val shownPage = act.openPage(key)
            assertEquals(key, host, act.shown()!!::class)
            assertEquals(key, page, shownPage::class)
            val toolbar = act.shown()!!.requireView().findViewById<Toolbar>(R.id.toolbar)
            assertEquals(key, act.navController.currentDestination!!.label, toolbar.title)
            // The toolbar's up arrow leads back to the dashboard.
            (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.single { it is ImageButton }.performClick()
            assertTrue(key, waitFor { act.shown() is FragSettingsMain })
        }
    }
}
