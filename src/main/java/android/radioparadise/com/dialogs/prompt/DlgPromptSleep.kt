/*
 * Lets the user pick a sleep timer length with two seek bars, one for whole hours and one for
 * minutes in 5-minute steps, and stores the total in UserPrefs. minuteIndex and hours are seeded
 * from the stored value while the dialog is built. The seek bar listeners keep them in sync, and
 * updateLabels and applyTimer read them. The labels are first drawn in onPostShow, because
 * updateLabels looks up its views through requireDialog().
 */
package android.radioparadise.com.dialogs.prompt

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.radioparadise.com.core.data.UserPrefs
import android.radioparadise.com.dialogs.fullscreen.DlgFullscreen
import android.widget.SeekBar
import android.widget.TextView
import style.DialogStyle
import android.radioparadise.com.R

class DlgPromptSleep : DlgFullscreen() {
    companion object Factory {
        fun newInstance(): DlgPromptSleep {
            return DlgPromptSleep()
        }
    }

    /**
     * Position of the minutes seek bar. The minutes it stands for are minuteIndex * minuteStep.
     */
    private var minuteIndex = 0
    private var hours = 2
    private var minuteStep = 5

    private fun updateLabels() {
        val hourLabel = if (hours == 1) " hour" else " hours"
        requireDialog().findViewById<TextView>(R.id.sleep_hours_label).text = "$hours$hourLabel"
        requireDialog().findViewById<TextView>(R.id.sleep_minutes_label).text = "${minuteIndex * minuteStep} minutes"
    }

    private fun applyTimer() {
        // For example, hours 1 and minuteIndex 9 give 60 + 45 = 105 minutes. If both are 0 the
        // total is 0, which is raised to the 5-minute floor below.
        val totalMinutes = (hours * 60) + (minuteIndex * minuteStep)
        val normalizedMinutes = when {
            totalMinutes < 5 -> 5
            else -> totalMinutes
        }

        UserPrefs.instance.setSleepTimerMinutes(normalizedMinutes)
        requireDialog().dismiss()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        // Propagate dismiss event
        val mainFragment = parentFragmentManager.findFragmentById(R.id.main_fragment) as DialogInterface.OnDismissListener
        mainFragment.onDismiss(dialog)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val callback = object : DialogStyle() {
            override fun onPostShow(dialog: MaterialDialog) {
                super.onPostShow(dialog)
                updateLabels()
            }
        }

        val builder = MaterialDialog(requireContext(), callback)
        return builder
            .title(null, "Sleep Timer")
            .customView(R.layout.dlg_prompt_sleep, null, true, true)
            .negativeButton(null, "Cancel")
            .positiveButton(null, "Set Timer") {
                applyTimer()
            }
            .apply {
                val currentTimeout = UserPrefs.instance.getSleepTimerMinutes()
                // A stored 137 splits into hours 2 and minuteIndex 17 / 5 = 3. The bars then show
                // 2 hours and 15 minutes, and the extra 2 minutes are dropped.
                minuteIndex = (currentTimeout % 60) / minuteStep
                hours = currentTimeout / 60

                view.findViewById<SeekBar>(R.id.sleep_hours_seek).also { seekBar ->
                    seekBar.progress = hours
                    seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                            hours = progress
                            updateLabels()
                        }

                        override fun onStartTrackingTouch(seekBar: SeekBar) {}
                        override fun onStopTrackingTouch(seekBar: SeekBar) {}
                    })
                }

                view.findViewById<SeekBar>(R.id.sleep_minutes_seek).also { seekBar ->
                    seekBar.progress = minuteIndex
                    seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                            minuteIndex = progress
                            updateLabels()
                        }

                        override fun onStartTrackingTouch(seekBar: SeekBar) {}
                        override fun onStopTrackingTouch(seekBar: SeekBar) {}
                    })
                }
            }
    }
}
