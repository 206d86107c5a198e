/*
 * A preference screen for audio settings, with values read and written through the UserPrefs data
 * store. The Wi-Fi quality, data usage and cellular quality choices are also mirrored into
 * CacheManager's cache settings. Each change listener reads the current cache state, copies it
 * with one field changed, writes it back through updateSettings, and then calls updateSummary.
 * updateSummary re-reads that state to refresh every summary and selected value. The listeners are
 * attached in onResume, and dismissal callbacks refresh the summaries again.
 */
package android.radioparadise.com.dialogs.settings

import android.content.DialogInterface
import android.os.Bundle
import android.radioparadise.com.R
import android.radioparadise.com.core.data.UserPrefs
import android.radioparadise.com.core.workers.CacheManager
import android.radioparadise.com.dialogs.prompt.DlgPromptSleep
import android.view.View
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import audio.BitrateOptions
import app.util2.DeviceFlags
import app.util2.DurationFormatter

class FragSettingsAudio : PreferenceFragmentCompat(), DialogInterface.OnDismissListener {

    /**
     * Returns a new fragment with an empty arguments bundle.
     */
    fun newInstance(): FragSettingsAudio {
        return FragSettingsAudio().apply {
            arguments = Bundle()
        }
    }

    /* LIFECYCLE -------------------------------------------------------------------------------- */

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The data store is set before inflation so the inflated preferences read and write
        // through UserPrefs instead of default SharedPreferences.
        preferenceManager.preferenceDataStore = UserPrefs.dataStore()
        setPreferencesFromResource(R.xml.settings_audio, rootKey)

        // The entries are only hidden, not removed, so the later !! lookups still find them on
        // television.
        if (DeviceFlags.isTelevision()) {
            preferenceScreen.findPreference<Preference>("pref_data_usage")?.isVisible = false
            preferenceScreen.findPreference<Preference>("pref_audio_quality_cell")?.isVisible = false
        }
    }

    /**
     * Whenever a dialog reports its dismissal to this listener, all summaries are recomputed, so a
     * changed sleep timer shows its new value.
     */
    override fun onDismiss(dialog: DialogInterface) {
        updateSummary()
    }

    override fun onResume() {
        super.onResume()
        // The listeners are set again on each resume; each setter replaces the previous listener
        // instead of adding another.
        updateSummary()

        preferenceManager.findPreference<PreferenceScreen>("pref_sleep")?.let {
            it.setOnPreferenceClickListener {
                // Returning true marks the click as handled, so no default navigation follows.
                DlgPromptSleep.newInstance().show(parentFragmentManager, "prompt_sleep_timer")
                return@setOnPreferenceClickListener true
            }
        }

        // ListPreference values are strings, so they are parsed with toInt; a non-numeric entry
        // value would throw NumberFormatException.
        preferenceManager.findPreference<Preference>("pref_audio_quality_wifi")!!.let {
            (it as ListPreference).setOnPreferenceChangeListener { _, newValue ->
                val cacheState = CacheManager.readState()
                val oldSettings = cacheState.cacheSettings
                // copy keeps every other cached setting and changes only the Wi-Fi quality.
                val newSettings = oldSettings.copy(
                    audio_quality_wifi = (newValue as String).toInt()
                )
                CacheManager.updateSettings(newSettings)
                updateSummary()
                // Returning true lets the preference also store the new value.
                true
            }
        }

        preferenceManager.findPreference<Preference>("pref_data_usage")!!.let {
            (it as ListPreference).setOnPreferenceChangeListener { pref, newValue ->
                val cacheState = CacheManager.readState()
                val oldSettings = cacheState.cacheSettings
                val newSettings = oldSettings.copy(
                    data_usage = (newValue as String).toInt()
                )
                CacheManager.updateSettings(newSettings)
                updateSummary()
                true
            }
        }

        preferenceManager.findPreference<Preference>("pref_audio_quality_cell")!!.let {
            (it as ListPreference).setOnPreferenceChangeListener { pref, newValue ->
                val cacheState = CacheManager.readState()
                val oldSettings = cacheState.cacheSettings
                val newSettings = oldSettings.copy(
                    audio_quality_cell = (newValue as String).toInt()
                )
                CacheManager.updateSettings(newSettings)
                updateSummary()
                true
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /* -------------------------------------------------------------------------------- LIFECYCLE */

    private fun updateSummary() {
        val cacheState = CacheManager.readState()
        val cacheSettings = cacheState.cacheSettings

        preferenceManager.findPreference<ListPreference>("pref_audio_quality_wifi")!!.apply {
            // The stored quality indexes the label list; for example, 2 picks the third label, and
            // an index out of range throws.
            summary = BitrateOptions.labels()[cacheSettings.audio_quality_wifi]
            value = cacheSettings.audio_quality_wifi.toString()
        }
        preferenceManager.findPreference<ListPreference>("pref_data_usage")!!.apply {
            // Only a data_usage of 1 means "WIFI + Cell"; 0 or any other value shows "WIFI only".
            summary = if (cacheSettings.data_usage == 1) "WIFI + Cell" else "WIFI only"
            value = cacheSettings.data_usage.toString()
        }
        preferenceManager.findPreference<ListPreference>("pref_audio_quality_cell")!!.apply {
            // The cellular quality can be edited only when cell data is allowed; otherwise its
            // value is left as it is and it reads "disabled".
            if (cacheSettings.data_usage == 1) {
                isEnabled = true
                summary = BitrateOptions.labels()[cacheSettings.audio_quality_cell]
                value = cacheSettings.audio_quality_cell.toString()
            } else {
                isEnabled = false
                summary = "disabled"
            }
        }

        preferenceManager.findPreference<PreferenceScreen>("pref_sleep")?.apply {
            // The sleep timer value is converted to a Long and shown in hours and minutes.
            summary = DurationFormatter.formatHoursMinutes(UserPrefs.sleepTimer.toLong())
        }
    }
}
