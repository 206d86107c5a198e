/*
 * A preference screen that lists the automatic offline downloads and lets the user add or delete
 * them. A CacheManager.liveState observer rebuilds the download category on every emission,
 * creating one entry per download whose channel ChannelManager recognises. Each entry's key is the
 * download key. Clicking "pref_add_channel" opens the add prompt. Clicking an entry inside the
 * category opens a delete confirmation for that key.
 */
package android.radioparadise.com.dialogs.settings

import android.os.Bundle
import android.radioparadise.com.R
import android.radioparadise.com.core.managers.ChannelManager
import android.radioparadise.com.core.workers.CacheManager
import android.radioparadise.com.dialogs.cache.DlgPromptAddAutomaticDownloads
import android.radioparadise.com.dialogs.confirm.DlgConfirmDeleteAutomaticDownloads
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import audio.BitrateOptions
import app.util2.DurationFormatter

class FragSettingsAutomaticDownloads : PreferenceFragmentCompat() {

    /**
     * Returns a new fragment with an empty arguments bundle.
     */
    fun newInstance(): FragSettingsAutomaticDownloads {
        return FragSettingsAutomaticDownloads().apply {
            arguments = Bundle()
        }
    }

    /* LIFECYCLE -------------------------------------------------------------------------------- */

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings_automatic_downloads, rootKey)
    }

    /**
     * The add entry is consumed by returning true; download entries show the delete dialog and
     * then still fall through to the default handling.
     */
    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        if (preference.key == "pref_add_channel") {
            val fm = (activity as AppCompatActivity).supportFragmentManager
            DlgPromptAddAutomaticDownloads
                .create()
                .show(fm, "promptAutomaticDownloads")
            return true
        }

        // Checking the parent key picks out the generated download entries from the static ones.
        if (preference.parent?.key == "pref_automatic_downloads_category") {
            // managing a channel
            val downloadKey = preference.key
            val fragment: DialogFragment = DlgConfirmDeleteAutomaticDownloads.newInstance(downloadKey)
            fragment.show((activity as AppCompatActivity).supportFragmentManager, "dlg_confirm_delete_automatic_downloads")
        }

        return super.onPreferenceTreeClick(preference)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // UI controllers and listeners

        CacheManager.liveState.observe(viewLifecycleOwner) { cacheState ->
            val category: PreferenceCategory = preferenceScreen.findPreference<PreferenceCategory>("pref_automatic_downloads_category")!!

            // Clearing first means removed downloads disappear and repeated emissions do not
            // duplicate entries.
            category.removeAll()

            for (adl in cacheState.safeAutomaticOfflineDownloadMap.values) {
                val channel = ChannelManager.findChannelById(adl.channel.chan)
                // Downloads whose channel id ChannelManager does not know are skipped silently.
                if (channel != null) {
                    val preference = preferenceManager.createPreferenceScreen(requireContext())
                    val description = channel.title
                    // For example, the summary reads "Bitrate: <label>" on one line and "Length:
                    // <formatted minutes>" on the next.
                    val details = "Bitrate: "+ BitrateOptions.labels()[adl.bitrate] + "\n" + "Length: " + DurationFormatter.formatDuration(adl.durationAsMinutes.toLong())

                    // The download key becomes the preference key, which is what
                    // onPreferenceTreeClick passes to the delete dialog.
                    preference.key = adl.key
                    preference.title = description
                    preference.summary = details
                    preference.icon = activity?.getDrawable(R.drawable.ic_automatic_download)

                    category.addPreference(preference)
                }
            }
        }
    }

    /* -------------------------------------------------------------------------------- LIFECYCLE */
}
