/*
 * Shows a dialog for editing offline caching preferences: a data-usage spinner, Wi-Fi and cellular
 * audio-quality spinners, a buffer-ahead seekbar and a checkbox. createDialog reads the current
 * CacheSettings from CacheManager and builds a MaterialDialog around a custom layout. It stores
 * the view references in nullable fields and calls loadSettings to apply the saved selections. The
 * seekbar listener keeps bufferAheadPosition and its label in step as the user drags. On the
 * positive button, savePrefs reads the spinner indexes and bufferAheadPosition and hands them to
 * CacheManager, choosing the call by the checkbox. The `!!` accessors only work after createDialog
 * has assigned the fields.
 */
package android.radioparadise.com.dialogs.cache

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.radioparadise.com.R
import android.radioparadise.com.core.workers.CacheManager
import android.radioparadise.com.core.workers.CacheSettings
import android.radioparadise.com.dialogs.fullscreen.DlgFullscreen
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import style.DialogStyle
import app.util2.DurationFormatter

class DlgPromptEditOfflinePrefs : DlgFullscreen() {

    /**
     * View references found in createDialog; they stay null until then, so every `!!` use depends
     * on createDialog having run first.
     */
    private var dataUsageSpinner: AppCompatSpinner? = null
    private var audioQualityWifiSpinner: AppCompatSpinner? = null
    private var audioQualityCellSpinner: AppCompatSpinner? = null
    private var bufferLabel: TextView? = null
    private var enableCheckBox: CheckBox? = null

    /**
     * Added to the seekbar position before scaling. No shown code changes it from 0.
     */
    private var offset = 0
    private var bufferAheadPosition = 0
    /**
     * Each seekbar step is worth 15 units passed to formatHoursMinutes. For example, position 4
     * with offset 0 gives (4 + 0) * 15 = 60.
     */
    private val sizeMultiplier = 15


    @SuppressLint("SetTextI18n")
    private fun updateBufferLabel(view: View) {
        // This local name hides the bufferLabel field and looks up buffer_ahead_value in the given
        // view, which is a different id from the field's buffer_label.
        val bufferLabel = view.findViewById<TextView>(R.id.buffer_ahead_value)
        // Position 0 shows "disabled" instead of a zero duration.
        if (bufferAheadPosition == 0) {
            bufferLabel.text = "disabled"
        } else {
            val duration = (bufferAheadPosition + offset) * sizeMultiplier
            bufferLabel.text = DurationFormatter.formatHoursMinutes(duration.toLong())
        }
    }

    /**
     * Touches only the cellular spinner and the buffer label. The Wi-Fi spinner, seekbar and
     * checkbox keep their enabled state.
     */
    private fun setBufferControlsEnabled(enabled: Boolean) {
        audioQualityCellSpinner!!.isEnabled = enabled
        bufferLabel!!.isEnabled = enabled
    }

    // Relabels the positive button to follow the checkbox
    private fun updateActionButton(keep: Boolean) {
        // MaterialDialog adds each listener to the button's list, so the savePrefs set in
        // createDialog still runs; the empty lambda adds nothing.
        if (keep) {
            (dialog as MaterialDialog).positiveButton(R.string.keep,null) {  }
        } else {
            (dialog as MaterialDialog).positiveButton(R.string.save,null) {  }
        }
    }

    /**
     * Spinner selections are saved as item indexes, not as item values, matching how loadSettings
     * restores them with setSelection.
     */
    private fun savePrefs() {
        val dataUsage = dataUsageSpinner!!.selectedItemPosition
        val audioQualityWifi = audioQualityWifiSpinner!!.selectedItemPosition
        val audioQualityCell = audioQualityCellSpinner!!.selectedItemPosition
        val cacheManager = CacheManager.instance
        // Both branches pass the same four values. Only the CacheManager method differs:
        // setBufferSettings when checked, setBufferAhead when not.
        if (enableCheckBox!!.isChecked) {
            cacheManager.setBufferSettings(bufferAheadPosition, audioQualityWifi, audioQualityCell, dataUsage)
        } else {
            cacheManager.setBufferAhead(bufferAheadPosition, audioQualityWifi, audioQualityCell, dataUsage)
        }
    }

    /**
     * Public, but it dereferences the spinner fields, so calling it before createDialog has
     * assigned them throws.
     */
    fun loadSettings(cacheSettings: CacheSettings) {
        val audioQualityWifi = cacheSettings.audio_quality_wifi
        val audioQualityCell = cacheSettings.audio_quality_cell
        val dataUsage = cacheSettings.data_usage
        audioQualityWifiSpinner!!.setSelection(audioQualityWifi)
        audioQualityCellSpinner!!.setSelection(audioQualityCell)
        dataUsageSpinner!!.setSelection(dataUsage)

        // Data-usage position 0 disables the cellular spinner and buffer label; any other position
        // enables them again.
        dataUsageSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                setBufferControlsEnabled(position != 0)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
                // No action needed
            }
        }
    }



    override fun createDialog(savedInstanceState: Bundle?): Dialog {
        // The settings are read once, so edits made elsewhere while the dialog is open are not
        // reflected.
        val cacheSettings = CacheManager.instance.readState().cacheSettings

        val materialDialog = MaterialDialog(requireContext(), DialogStyle())
            .negativeButton(R.string.cancel,null) { }
            .positiveButton(R.string.save,null) { savePrefs() }
            .customView(R.layout.dlg_prompt_edit_offline_prefs, scrollable = true, noVerticalPadding = true)
        // Non-null because customView was set on this dialog just above.
        val view = materialDialog.getCustomView()!!

        dataUsageSpinner = view.findViewById(R.id.data_usage_spinner)
        audioQualityWifiSpinner = view.findViewById(R.id.audio_quality_wifi_spinner)
        audioQualityCellSpinner = view.findViewById(R.id.audio_quality_cell_spinner)
        bufferLabel = view.findViewById(R.id.buffer_label)

        enableCheckBox = view.findViewById(R.id.enable_checkbox)
        // Seeded from the stored value before updateBufferLabel runs, so the first label matches
        // the saved position.
        bufferAheadPosition = cacheSettings.buffering_ahead_seekbar_position

        val bufferAheadSeekBar: SeekBar = view.findViewById(R.id.buffer_ahead_seekbar)
        // Set before the change listener is attached, so this assignment does not trigger
        // onProgressChanged.
        bufferAheadSeekBar.progress = cacheSettings.buffering_ahead_seekbar_position

        // The checkbox only relabels the positive button; its state is read again at save time.
        enableCheckBox!!.setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
            updateActionButton(isChecked)
        }
        //set label
        updateBufferLabel(view)
        bufferAheadSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                bufferAheadPosition = progress
                // Reads the custom view back through the fragment's dialog, cast to
                // MaterialDialog, instead of capturing the local view.
                val view: View = (dialog as MaterialDialog).getCustomView()!!
                updateBufferLabel(view)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })

        // Runs last, after every spinner field has been found, because loadSettings dereferences
        // them.
        loadSettings(cacheSettings)
        return materialDialog
    }


    companion object Factory {
        fun newInstance(): DlgPromptEditOfflinePrefs {
            return DlgPromptEditOfflinePrefs()
        }
    }
}
