/*
 * Tests FragSettingsAutomaticDownloads against CacheManager state. Adding a download through the
 * "promptAutomaticDownloads" dialog must store an AutomaticOfflineDownload and list it as a
 * preference under its key. Confirming its removal must drop it from both. Both tests wait for the
 * channel list first, because the dialog's channel spinner and the stored RpChannel depend on it.
 * The add test removes its own entry at the end.
 */
package settings

import android.radioparadise.com.core.managers.ChannelManager
import android.radioparadise.com.core.managers.RpChannel
import android.radioparadise.com.core.workers.AutomaticOfflineDownload
import android.radioparadise.com.core.workers.CacheManager
import android.radioparadise.com.dialogs.settings.FragSettingsAutomaticDownloads
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatSpinner
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.customview.getCustomView
import android.radioparadise.com.R
import android.radioparadise.com.core.data.SpinnerData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import testing.AppTestRunner
import testing.press
import testing.startApp
import testing.waitFor

@RunWith(AppTestRunner::class)
class AutomaticDownloadsTest {

    @After
    fun settleBackground() = settle()

    /** Add picks a channel, quality and length; the download is kept and listed with them. */
    @Test
    fun addListsTheNewDownload() {
        startApp()
        // The channel spinner is filled from this list, so without the wait it could still be
        // empty.
        waitFor { ChannelManager.getChannelList().isNotEmpty() }
        val act = startMain()
        val page = act.openPage("pref_automatic_downloads_screen") as FragSettingsAutomaticDownloads
        page.findPreference<Preference>("pref_add_channel")!!.performClick()
        val dlg = dialogOf(act.supportFragmentManager, "promptAutomaticDownloads")
        val view = dlg.getCustomView()
        val channels = view.findViewById<AppCompatSpinner>(R.id.spinner_channel_select)
        // Selects by name, not by index, because spinner order follows the channel list. first
        // throws if no item is named "Mellow Mix".
        channels.setSelection((0 until channels.count).first { (channels.getItemAtPosition(it) as SpinnerData<*>).name == "Mellow Mix" })
        view.findViewById<AppCompatSpinner>(R.id.spinner_enum_options).setSelection(1)
        // Option 1 and duration progress 1 are expected to come out as bitrate 1 and 60 minutes in
        // the assertions below.
        view.findViewById<SeekBar>(R.id.seekbar_duration).progress = 1
        dlg.press(WhichButton.POSITIVE)

        // single requires exactly one stored download on channel 1, the channel expected behind
        // "Mellow Mix".
        val added = CacheManager.readState().safeAutomaticOfflineDownloadMap.values.single { it.rpChannel.chan == 1 }
        assertEquals(1, added.bitrate)
        assertEquals(60, added.durationAsMinutes)
        val category = page.findPreference<PreferenceCategory>("pref_automatic_downloads_category")!!
        // The category is filled after the press, so the row is polled for rather than read at
        // once.
        assertTrue(waitFor { category.findPreference<Preference>(added.key) != null })
        val row = category.findPreference<Preference>(added.key)!!
        assertEquals("Mellow Mix", row.title)
        // The summary has two lines: the bitrate label, then the length formatted by
        // DurationFormatter.
        assertEquals("Bitrate: Medium\nLength: " + app.util2.DurationFormatter.formatDuration(60), row.summary)
        // Removes the added download so that the stored map no longer holds it after this test.
        CacheManager.removeAutomaticDownloadAndRefresh(added.key)
    }

    /** A listed download, once its removal is confirmed, is dropped from the downloads and the list. */
    @Test
    fun deleteRemovesTheDownload() {
        startApp()
        waitFor { ChannelManager.getChannelList().isNotEmpty() }
        // Stored directly, without the dialog: channel 2, bitrate 0, 30 minutes.
        val download = AutomaticOfflineDownload(RpChannel(chan = 2, title = "Rock Mix"), 0, 30)
        CacheManager.setAutomaticOfflineDownload(download)
        val act = startMain()
        val page = act.openPage("pref_automatic_downloads_screen") as FragSettingsAutomaticDownloads
        val category = page.findPreference<PreferenceCategory>("pref_automatic_downloads_category")!!
        assertTrue(waitFor { category.findPreference<Preference>(download.key) != null })

        category.findPreference<Preference>(download.key)!!.performClick()
        // Tapping the row only asks for confirmation; the removal happens on the positive button.
        dialogOf(act.supportFragmentManager, "dlg_confirm_delete_automatic_downloads").press(WhichButton.POSITIVE)
        assertTrue(waitFor { category.findPreference<Preference>(download.key) == null })
        assertFalse(CacheManager.readState().safeAutomaticOfflineDownloadMap.containsKey(download.key))
    }
}
