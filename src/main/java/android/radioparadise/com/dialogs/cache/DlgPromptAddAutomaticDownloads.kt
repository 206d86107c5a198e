/*
 * Dialog that lets the user pick a duration, an option index and a channel, and on confirm
 * registers an AutomaticOfflineDownload with CacheManager. onCreateDialog builds the
 * MaterialDialog, finds the spinners and seekbar in its custom view, and restores saved choices
 * from UserPrefs. It also wires a listener that refreshes the hours-and-minutes label as the
 * slider moves. The positive button calls confirmSelection, which saves every choice back to
 * UserPrefs and converts slider progress to minutes. The spinner fields must be assigned before
 * populateSpinners or the confirm path runs, since both dereference them with !!.
 */
package android.radioparadise.com.dialogs.cache

import android.app.Dialog
import android.os.Bundle
import android.radioparadise.com.R
import android.radioparadise.com.core.data.SpinnerData
import android.radioparadise.com.core.data.UserPrefs
import android.radioparadise.com.core.managers.ChannelManager
import android.radioparadise.com.core.managers.RpChannel
import android.radioparadise.com.core.workers.AutomaticOfflineDownload
import android.radioparadise.com.core.workers.CacheManager
import android.radioparadise.com.dialogs.fullscreen.DlgFullscreen
import android.view.View
import android.widget.ArrayAdapter
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import app.util2.DurationFormatter
import style.DialogStyle
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView

class DlgPromptAddAutomaticDownloads : DlgFullscreen() {
    private var optionSpinner: AppCompatSpinner? = null
    private var channelSpinner: AppCompatSpinner? = null

    private val baseValue = 1 // shift starting value
    /**
     * Starting value only; onCreateDialog replaces it with the saved progress.
     */
    private var sliderValue = 3

    /**
     * The duration in minutes is (sliderValue + baseValue) * multiplier: progress 0 gives 30 and
     * progress 3 gives 120.
     */
    private val multiplier = 30 // multiply by 30

    companion object Factory {
        fun create() = DlgPromptAddAutomaticDownloads()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val materialDialog = MaterialDialog(requireContext(), DialogStyle())
            .negativeButton(
                res = R.string.cancel,
                click = NoOpCallback
            )
            .positiveButton(
                res = R.string.add_automatic_downloads,
                click = ConfirmClickListener()
            )
            .customView(
                viewRes = R.layout.dlg_prompt_add_automatic_downloads,
                scrollable = true,
                noVerticalPadding = true
            )

        // The custom view was attached just above, so it is present here.
        val dialogView = materialDialog.getCustomView()!!
        optionSpinner = dialogView.findViewById(R.id.spinner_enum_options)
        channelSpinner = dialogView.findViewById(R.id.spinner_channel_select)

        sliderValue = UserPrefs.getCacheDurationProgress()
        val seekbar = dialogView.findViewById<SeekBar>(R.id.seekbar_duration)
        // Progress is set before the listener is attached, so this initial value does not go
        // through onProgressChanged.
        seekbar.progress = sliderValue
        updateDurationLabel(dialogView)

        seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar?, p: Int, c: Boolean) {
                sliderValue = p
                // The listener reaches the view through the fragment's dialog property instead of
                // the captured dialogView.
                val view = (dialog as MaterialDialog).getCustomView()!!
                updateDurationLabel(view)
            }

            override fun onStartTrackingTouch(s: SeekBar?) { /* no-op */
            }

            override fun onStopTrackingTouch(s: SeekBar?) { /* no-op */
            }
        })

        // Runs after both spinner fields are assigned, which its !! dereferences need.
        populateSpinners()

        return materialDialog
    }

    /** Apply saved selections and fill the channel spinner. */
    fun populateSpinners() {
        // --- Enum Options Spinner ---
        val currentOptionIndex = UserPrefs.getCacheOptionIndex()
        // Only the saved index is applied here; this method gives the option spinner no adapter.
        optionSpinner!!.setSelection(currentOptionIndex) // Apply saved index

        // --- Populate Channels Spinner ---
        val channels = ChannelManager.getChannelList()
        // Use ArrayAdapter with the standard layout
        val channelAdapter = ArrayAdapter<SpinnerData<String>>(
            requireContext(),
            android.R.layout.simple_spinner_dropdown_item,
            channels
        )
        channelSpinner!!.adapter = channelAdapter
        val initialChoice = UserPrefs.getCacheChannel()
        // A saved channel id not in the list gives -1, which takeIf rejects, so the first channel
        // is selected.
        val targetIndex =
            channels.indexOfFirst { channel: SpinnerData<String> -> channel.id == initialChoice }
                .takeIf { index -> index >= 0 && index < channels.size } ?: 0

        channelSpinner!!.setSelection(targetIndex)
    }

    private fun updateDurationLabel(dialogView: View) {
        val label = dialogView.findViewById<TextView>(R.id.text_duration)
        val minutes = (sliderValue + baseValue) * multiplier
        label.text = DurationFormatter.formatHoursMinutes(minutes.toLong())
    }

    /** Handle Confirm button: register the automatic offline download. */
    private fun confirmSelection() {
        // The raw progress is saved, not the minutes, matching what onCreateDialog restores.
        UserPrefs.setCacheDurationProgress(sliderValue)
        // Both reads also persist the current selections to UserPrefs.
        val policyIndex = readSelectedPosition()
        val channel = readSelectedChannel()
        val duration = (sliderValue + baseValue) * multiplier

        // The option spinner position is passed as the bitrate.
        CacheManager.setAutomaticOfflineDownload(
            AutomaticOfflineDownload(
                rpChannel = channel,
                bitrate = policyIndex,
                durationAsMinutes = duration
            )
        )
    }

    /** Read selected enum index and forward to UserPrefs. */
    private fun readSelectedPosition(): Int {
        val options = optionSpinner!!.selectedItemPosition
        UserPrefs.setCacheOptionIndex(options)
        return options
    }

    /** Read selected channel and forward to UserPrefs. */
    private fun readSelectedChannel(): RpChannel {
        // The selected id must be a numeric string, or toInt throws NumberFormatException.
        val selectedChannel = channelSpinner!!.selectedItem as SpinnerData<String>
        val channel =
            RpChannel(
                chan = selectedChannel.id.toInt(),
                name = selectedChannel.name
            )

        // Saved as the channel number's string, the form that populateSpinners compares against
        // channel ids.
        UserPrefs.setCacheChannel(channel.chan.toString())
        return channel
    }

    private object NoOpCallback : (MaterialDialog) -> Unit {
        override fun invoke(p1: MaterialDialog) { /* no-op */
        }
    }

    private inner class ConfirmClickListener : (MaterialDialog) -> Unit {
        override fun invoke(p1: MaterialDialog) {
            confirmSelection()
        }
    }
}
