/*
 * Checks that the offline settings dialog on the offline cache screen shows what it saved. Each of
 * two rounds opens it, sets the enable checkbox and four values, and saves with the positive
 * button. It then reopens the dialog, compares the values it shows and dismisses it.
 */
package settings

import android.radioparadise.com.R
import android.view.View
import android.widget.CheckBox
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.DialogFragment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.customview.getCustomView
import com.cratorsoft.act.ActRPHD_
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import testing.AppTestRunner
import testing.press
import testing.startApp
import testing.waitFor

@RunWith(AppTestRunner::class)
class EditOfflinePrefsTest {

    /**
     * Runs after each test, even a failed one, so a worker still waiting on the main thread
     * finishes before the looper's queue is dropped.
     */
    @After
    fun settleBackground() = settle()

    private fun ActRPHD_.openPrefs(): MaterialDialog {
        findViewById<View>(R.id.btn_offline_prefs).performClick()
        return dialogOf(supportFragmentManager, "promptEditOfflinePrefs")
    }

    /**
     * Returns the three spinners' selected positions followed by the seekbar's progress, in the
     * order the test's value lists use; the checkbox is not read.
     */
    private fun MaterialDialog.values(): List<Int> = getCustomView().let { v ->
        listOf(R.id.data_usage_spinner, R.id.audio_quality_wifi_spinner, R.id.audio_quality_cell_spinner)
            .map { v.findViewById<AppCompatSpinner>(it).selectedItemPosition } + v.findViewById<SeekBar>(R.id.buffer_ahead_seekbar).progress
    }

    /** Saved either way (buffer on or off), the offline settings dialog opens again on the values saved. */
    @Test
    fun editPrefsDialogReadsWhatItWrites() {
        startApp()
        val act = startMain()
        act.findViewById<View>(R.id.btn_cache).performClick()
        waitFor { act.findViewById<View>(R.id.btn_offline_prefs) != null }

        // Round one saves with the checkbox on and values 0, 1, 3, 4; round two saves with it off
        // and 1, 3, 0, 2, so every value changes between rounds.
        for ((checked, values) in listOf(true to listOf(0, 1, 3, 4), false to listOf(1, 3, 0, 2))) {
            val dlg = act.openPrefs()
            val v = dlg.getCustomView()
            v.findViewById<CheckBox>(R.id.enable_checkbox).isChecked = checked
            listOf(R.id.data_usage_spinner, R.id.audio_quality_wifi_spinner, R.id.audio_quality_cell_spinner)
                .forEachIndexed { i, id -> v.findViewById<AppCompatSpinner>(id).setSelection(values[i]) }
            v.findViewById<SeekBar>(R.id.buffer_ahead_seekbar).progress = values[3]
            dlg.press(WhichButton.POSITIVE)
            // The condition is always false, so this only runs the main looper for 300 ms while
            // the save completes.
            waitFor(300) { false }
            assertEquals("saved with buffer " + checked, values, act.openPrefs().values())
            (act.supportFragmentManager.findFragmentByTag("promptEditOfflinePrefs") as DialogFragment).dismiss()
            // The pause lets the dismissed dialog go, so the next round's lookup under the same
            // tag finds a new dialog rather than this one.
            waitFor(300) { false }
        }
    }
}
