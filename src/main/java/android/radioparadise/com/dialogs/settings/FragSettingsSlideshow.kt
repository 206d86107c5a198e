/*
 * Shows the slideshow settings from settings_slideshow, stored in the UserPrefs data store instead
 * of shared preferences. The store is set before inflating so the initial values are read from it.
 */
package android.radioparadise.com.dialogs.settings

import android.os.Bundle
import android.radioparadise.com.core.data.UserPrefs
import androidx.preference.PreferenceFragmentCompat
import android.radioparadise.com.R

class FragSettingsSlideshow : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.preferenceDataStore = UserPrefs.dataStore()
        setPreferencesFromResource(R.xml.settings_slideshow, rootKey)
    }

    fun newInstance(): FragSettingsSlideshow {
        return FragSettingsSlideshow().apply {
            arguments = Bundle()
        }
    }
}
