/*
 * Builds the cache settings screen from settings_cache and keeps its data-usage list in step with
 * CacheManager. onCreatePreferences hides entries by device type, and onResume refreshes the
 * summary and attaches the listeners. updateSummary reads the mode back from CacheManager each
 * time, and a list change is written there first, so the summary shows the stored value.
 */
package android.radioparadise.com.dialogs.settings

import android.os.Bundle
import android.radioparadise.com.core.workers.CacheManager
import android.radioparadise.com.dialogs.confirm.DlgConfirmClearCache
import android.radioparadise.com.dialogs.prompt.DlgPromptStorageLocation
import android.view.View
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import android.radioparadise.com.R
import app.util2.DeviceFlags

class FragSettingsCache : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings_cache, rootKey)

        if (DeviceFlags.isFireTv()) {
            // Both lookups use !!, so settings_cache must declare these keys or Fire TV builds
            // crash here. Each entry is hidden to take it out of use on that device.
            preferenceScreen.findPreference<Preference>("pref_storage_location")!!.isVisible = false
            preferenceScreen.findPreference<Preference>("pref_clear_cache")!!.isVisible = false
        }

        // Only the data-usage entry is hidden on television. The ?. tolerates a missing key, and a
        // hidden preference can still be found, so the !! lookups in onResume and updateSummary
        // still succeed.
        if (DeviceFlags.isTelevision()) {
            preferenceScreen.findPreference<Preference>("pref_data_usage")?.isVisible = false
        }
    }

    override fun onResume() {
        super.onResume()
        updateSummary()

        // This listener is set again on every resume and replaces the earlier one. The value
        // arrives as the entry's string, so "1" becomes mode 1. Returning true lets the list keep
        // the new selection.
        preferenceManager.findPreference<ListPreference>("pref_data_usage")!!.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { _, newValue ->
                val mode = (newValue as String).toInt()
                CacheManager.setOfflineDataUsage(mode)
                updateSummary()
                true
            }

        // With ?. the click wiring is skipped if the key is absent. Each click opens a dialog and
        // returns true to mark the click handled.
        preferenceManager.findPreference<PreferenceScreen>("pref_clear_cache")?.setOnPreferenceClickListener {
            DlgConfirmClearCache.newInstance().show(fragmentManager!!, "prompt_clear_cache")
            true
        }

        preferenceManager.findPreference<PreferenceScreen>("pref_storage_location")?.setOnPreferenceClickListener {
            DlgPromptStorageLocation.newInstance().show(fragmentManager!!, "prompt_storage_location")
            true
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Repeats the Fire TV hiding from onCreatePreferences once the view exists, with the same
        // !! lookups.
        if (DeviceFlags.isFireTv()) {
            preferenceScreen.findPreference<Preference>("pref_storage_location")!!.isVisible = false
            preferenceScreen.findPreference<Preference>("pref_clear_cache")!!.isVisible = false
        }
    }

    private fun updateSummary() {
        val settings = CacheManager.readState().cacheSettings
        val dataUsage = preferenceManager.findPreference<ListPreference>("pref_data_usage")!!
        val mode = settings.offlineBlockDataUsage
        // Mode 1 shows "WIFI + Cell", and 0 or any other number shows "WIFI only". Setting value
        // then moves the selection without calling the change listener.
        dataUsage.summary = if (mode == 1) "WIFI + Cell" else "WIFI only"
        dataUsage.value = mode.toString()
    }

    fun newInstance(): FragSettingsCache {
        return FragSettingsCache().apply {
            arguments = Bundle()
        }
    }
}
