/*
 * Drives FragSettingsAudio and checks that each choice reaches the code that uses it. The Wi-Fi
 * quality must show up as the bitrate of the next /api/play request to the test server. Data usage
 * must set NetworkStateHolder.isDataAllowed and enable or grey out the cellular quality. The sleep
 * timer dialog must arm UserPrefs. Each test starts the app and sets the network type with
 * useNetwork before opening the page.
 */
package settings

import android.radioparadise.com.core.data.UserPrefs
import android.radioparadise.com.core.workers.CacheManager
import android.radioparadise.com.dialogs.settings.FragSettingsAudio
import android.radioparadise.com.R
import android.view.View
import android.widget.SeekBar
import androidx.preference.ListPreference
import androidx.preference.Preference
import app.download.NetworkStateHolder
import app.download.PlaybackController
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.customview.getCustomView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import server.ApiServer
import testing.AppTestRunner
import testing.press
import testing.runAudioService
import testing.startApp
import testing.useNetwork
import testing.waitFor

@RunWith(AppTestRunner::class)
class AudioSettingsTest {

    @After
    fun settleBackground() = settle()

    /** The Wi-Fi quality picked on the audio page is the bitrate of the next play request. */
    @Test
    fun wifiQualityReachesNextPlayRequest() {
        startApp()
        useNetwork(wifi = true)
        val act = startMain()
        val page = act.openPage("pref_audio_screen") as FragSettingsAudio
        // Picks the first value from 0 to 3 that equals neither the stored Wi-Fi quality nor the
        // cellular one, so a matching bitrate later can only come from this choice. With Wi-Fi 0
        // and cell 1 it picks 2; two exclusions always leave a value among four.
        val quality = CacheManager.readState().cacheSettings.let { c -> (0..3).first { it != c.audio_quality_wifi && it != c.audio_quality_cell } }
        page.findPreference<ListPreference>("pref_audio_quality_wifi")!!.choose(quality.toString())

        act.navController.popBackStack(R.id.nav_now_playing, false)
        waitFor { act.findViewById<View>(R.id.btn_play) != null }
        // A stream that is already running would send no new play request, so it is stopped first
        // and given 1.5 s to wind down.
        if (!PlaybackController.readState().isStopped) PlaybackController.stopStream(true).also { waitFor(1500) { false } }
        // Only requests after this index are searched, which leaves out any play request made
        // earlier.
        val seen = ApiServer.shared.requests.size
        act.findViewById<View>(R.id.btn_play).performClick()
        runAudioService()
        assertTrue(waitFor(20_000) { ApiServer.shared.requests.drop(seen).any { it.startsWith("GET /api/play?") } })
        val play = ApiServer.shared.requests.drop(seen).first { it.startsWith("GET /api/play?") }
        // The trailing ampersand stops bitrate=1 from matching bitrate=10, and it requires more
        // parameters to follow.
        assertTrue(play, play.contains("bitrate=$quality&"))
        PlaybackController.stopStream(true)
    }

    /** Data usage on the audio page decides whether the stream may use a metered network; Wi-Fi only greys out the cellular quality. */
    @Test
    fun dataUsageReachesNetworkStateHolder() {
        startApp()
        // On a cellular network the data usage choice alone decides whether streaming is allowed.
        useNetwork(wifi = false)
        val page = startMain().openPage("pref_audio_screen") as FragSettingsAudio
        val usage = page.findPreference<ListPreference>("pref_data_usage")!!
        val cell = page.findPreference<ListPreference>("pref_audio_quality_cell")!!

        // "0" is Wi-Fi only: data on the metered network is refused, and the cellular quality is
        // disabled with the summary "disabled".
        usage.choose("0")
        assertFalse(NetworkStateHolder.isDataAllowed())
        assertEquals("WIFI only", usage.summary)
        assertFalse(cell.isEnabled)
        assertEquals("disabled", cell.summary)

        usage.choose("1")
        assertTrue(NetworkStateHolder.isDataAllowed())
        assertEquals("WIFI + Cell", usage.summary)
        assertTrue(cell.isEnabled)
    }

    /** The sleep entry opens the timer; the length set there is armed and shown on the page. */
    @Test
    fun sleepTimerFromAudioPage() {
        startApp()
        val page = startMain().openPage("pref_audio_screen") as FragSettingsAudio
        page.findPreference<Preference>("pref_sleep")!!.performClick()
        val dlg = dialogOf(page.parentFragmentManager, "prompt_sleep_timer")
        dlg.getCustomView().findViewById<SeekBar>(R.id.sleep_hours_seek).progress = 1
        dlg.getCustomView().findViewById<SeekBar>(R.id.sleep_minutes_seek).progress = 3
        val before = System.currentTimeMillis()
        dlg.press(WhichButton.POSITIVE)

        // Hours progress 1 gives 60 and minutes progress 3 gives 15, so the 75 asserted here
        // implies 5-minute steps on the minutes bar.
        assertEquals(75, UserPrefs.sleepTimer)
        // sleepAt must be at least 75 minutes past the time read before the press, that is, before
        // + 4,500,000 ms.
        assertTrue(UserPrefs.sleepAt >= before + 75 * 60_000L)
        assertEquals(app.util2.DurationFormatter.formatHoursMinutes(75), page.findPreference<Preference>("pref_sleep")!!.summary)
    }
}
