/*
 * Dialog that collects a duration, an option index and a channel, and on confirm queues an offline
 * cache request through CacheManager.enqueueBlock. onCreateDialog builds the MaterialDialog, binds
 * the spinners and seekbar from its custom view, restores the last choices from UserPrefs and
 * keeps the duration label in step with the slider. confirmSelection writes every choice back to
 * UserPrefs before enqueuing, so the next opening starts from them. Both spinner fields are set in
 * onCreateDialog and dereferenced with !! afterwards, so they must be bound first.
 */
package android.radioparadise.com.dialogs.cache

import android.app.Dialog
import android.os.Bundle
import android.radioparadise.com.R
import android.radioparadise.com.core.data.SpinnerData
import android.radioparadise.com.core.data.UserPrefs
import android.radioparadise.com.core.managers.ChannelManager
import android.radioparadise.com.core.managers.RpChannel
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

class DlgPromptAddOfflineCache : DlgFullscreen() {
    private var optionSpinner: AppCompatSpinner? = null
    private var channelSpinner: AppCompatSpinner? = null

    private val baseValue = 1 // shift starting value
    /**
     * Overwritten in onCreateDialog with the progress saved in UserPrefs.
     */
    private var sliderValue = 3
    /**
     * Minutes are (sliderValue + baseValue) * multiplier; for example, progress 5 gives (5 + 1) *
     * 30 = 180 minutes.
     */
    private val multiplier = 30 // multiply by 30

    companion object Factory {
        fun create() = DlgPromptAddOfflineCache()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val materialDialog = MaterialDialog(requireContext(), DialogStyle())
            .negativeButton(
                res = R.string.cancel,
                click = NoOpCallback
            )
            .positiveButton(
                res = R.string.add_offline_cache,
                click = ConfirmClickListener()
            )
            .customView(
                viewRes = R.layout.dlg_prompt_add_offline_cache,
                scrollable = true,
                noVerticalPadding = true
            )

        val dialogView = materialDialog.getCustomView()!!
        optionSpinner = dialogView.findViewById(R.id.spinner_enum_options)
        channelSpinner = dialogView.findViewById(R.id.spinner_channel_select)

        sliderValue = UserPrefs.getCacheDurationProgress()
        val seekbar = dialogView.findViewById<SeekBar>(R.id.seekbar_duration)
        // Setting progress before attaching the listener keeps this restore from running
        // onProgressChanged; the label is refreshed explicitly instead.
        seekbar.progress = sliderValue
        updateDurationLabel(dialogView)

        seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar?, p: Int, c: Boolean) {
                sliderValue = p
                // The view is fetched again from the fragment's dialog on every change, rather
                // than from dialogView.
                val view = (dialog as MaterialDialog).getCustomView()!!
                updateDurationLabel(view)
            }
            override fun onStartTrackingTouch(s: SeekBar?) { /* no-op */ }
            override fun onStopTrackingTouch(s: SeekBar?) { /* no-op */ }
        })

        // Must follow the spinner assignments above.
        populateSpinners()

        return materialDialog
    }

    /** Apply saved selections and fill the channel spinner. */
    fun populateSpinners() {
        // --- Enum Options Spinner ---
        val currentOptionIndex = UserPrefs.getCacheOptionIndex()
        optionSpinner!!.setSelection(currentOptionIndex) // Apply saved index

        // --- Populate Channels Spinner ---
        val channels = ChannelManager.getChannelList()
        // Use ArrayAdapter with the standard layout
        val channelAdapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_dropdown_item,
            channels
        )
        // The adapter is set before setSelection, so the index below refers to these channels.
        channelSpinner!!.adapter = channelAdapter
        val initialChoice = UserPrefs.getCacheChannel()
        // indexOfFirst gives -1 when the saved id is absent, so takeIf falls back to index 0, the
        // first channel.
        val targetIndex =
            channels.indexOfFirst { it.id == initialChoice }.takeIf { it >= 0 } ?: 0
        channelSpinner!!.setSelection(targetIndex)
    }

    private fun updateDurationLabel(dialogView: View) {
        val label = dialogView.findViewById<TextView>(R.id.text_duration)
        val minutes = (sliderValue + baseValue) * multiplier
        label.text = DurationFormatter.formatHoursMinutes(minutes.toLong())
    }

    /** Handle Confirm button: enqueue the offline cache request. */
    private fun confirmSelection() {
        // Saves the raw progress, the value onCreateDialog restores, not the minute count.
        UserPrefs.setCacheDurationProgress(sliderValue)
        val policyIndex = readSelectedPosition()
        val channel = readSelectedChannel()
        // Same formula as the label, so the enqueued duration matches what was shown.
        val duration = (sliderValue + baseValue) * multiplier

        // The option spinner position is passed as the group argument.
        CacheManager.enqueueBlock(
            durationMinutes = duration,
            rpChannel = channel,
            group = policyIndex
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
        // A non-numeric id makes toInt throw NumberFormatException.
        val selectedChannel = channelSpinner!!.selectedItem as SpinnerData<String>
        val channel =
            RpChannel(
                chan = selectedChannel.id.toInt(),
                name = selectedChannel.name
            )

        // Stored as a string so populateSpinners can match it against channel ids.
        UserPrefs.setCacheChannel(channel.chan.toString())
        return channel
    }

    /** No-op negative callback. */
    private object NoOpCallback : (MaterialDialog) -> Unit {
        override fun invoke(p1: MaterialDialog) { /* no-op */ }
    }

    /** Confirm callback: read UI selections and run logic. */
    private inner class ConfirmClickListener : (MaterialDialog) -> Unit {
        override fun invoke(p1: MaterialDialog) {
            confirmSelection()
        }
    }
}
