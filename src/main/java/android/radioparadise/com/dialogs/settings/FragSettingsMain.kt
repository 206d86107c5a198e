/*
 * Runs the top-level settings screen. Preferences load through the UserPrefs data store, three
 * keys are handled by hand on click, and the account entry's text follows AccountManager's live
 * state. Each click reads AccountManager at that moment, so the dialog shown depends on the
 * current level, while the account title and summary are updated by the observer for as long as
 * the view exists.
 */
package android.radioparadise.com.dialogs.settings

import android.os.Bundle
import android.radioparadise.com.core.data.UserPrefs
import android.radioparadise.com.core.managers.AccountManager
import android.radioparadise.com.dialogs.confirm.DlgConfirmAbout
import android.radioparadise.com.dialogs.confirm.DlgConfirmLogout
import android.radioparadise.com.dialogs.favs.DlgFavs
import android.radioparadise.com.dialogs.login.DlgAccountRequired
import android.radioparadise.com.dialogs.login.DlgValidationRequired
import android.radioparadise.com.ui.act.LoginHolder
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import android.radioparadise.com.R
import util.AccountLevels
import app.util2.DeviceFlags
import app.util2.LoginLauncher

class FragSettingsMain : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The store is set before inflating so the preferences read their initial values from
        // UserPrefs.
        preferenceManager.preferenceDataStore = UserPrefs.dataStore()
        setPreferencesFromResource(R.xml.settings_main, rootKey)

        // On television the display-screen entry is hidden, and ?. skips this if the key is
        // absent.
        if (DeviceFlags.isTelevision()) {
            val screenCategory = preferenceScreen.findPreference<Preference>("pref_display_screen")
            screenCategory?.isVisible = false
        }
    }

    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        if (preference.key == "pref_account") {
            val accountState = AccountManager.readState()
            // Level 0 or 1 starts the login flow, and 2 or above opens the logout confirmation.
            // Both casts need the host activity to be a LoginHolder and an AppCompatActivity.
            if (accountState.level < 2) {
                LoginLauncher.launch(activity as LoginHolder, activity as AppCompatActivity)
            } else {
                DlgConfirmLogout.create().show((activity as AppCompatActivity).supportFragmentManager, "promptLogout")
            }
            return true
        }
        if (preference.key == "pref_about") {
            DlgConfirmAbout.newInstance().show((activity as AppCompatActivity).supportFragmentManager, "promptAbout")
            return true
        }
        if (preference.key == "pref_favs") {
            val fragmentManager = (context as AppCompatActivity).supportFragmentManager
            // These checks run in order and the first match wins. The fallback dialogs are both
            // created with "favorites".
            if (AccountManager.hasBasicLevel()) {
                DlgFavs.create().show(fragmentManager, "promptFavs")
            } else if (AccountManager.hasPremiumLevel()) {
                DlgValidationRequired.create("favorites").show(fragmentManager, "promptValidation")
            } else {
                DlgAccountRequired.create("favorites").show(fragmentManager, "promptAccountRequired")
            }
            return true
        }
        // Any other key goes to the base class, which handles fragment or intent navigation
        // declared on the preference.
        return super.onPreferenceTreeClick(preference)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tied to viewLifecycleOwner, so updates stop when the view is destroyed. LiveData also
        // sends the current state when observing starts, so the entry is right on first display.
        AccountManager.liveAccount().observe(viewLifecycleOwner) { accountState ->
            val accountPreference = preferenceScreen.findPreference<Preference>("pref_account")
            if (accountState.level > AccountLevels.loggedInLevel()) {
                accountPreference?.title = "Logout"
                accountPreference?.summary = "logged in as " + accountState.username
            } else {
                accountPreference?.title = "Login"
                accountPreference?.summary = ""
            }
        }
    }

    fun newInstance(): FragSettingsMain {
        return FragSettingsMain().apply {
            arguments = Bundle()
        }
    }
}
