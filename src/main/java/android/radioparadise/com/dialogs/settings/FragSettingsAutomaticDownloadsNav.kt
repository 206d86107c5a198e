/*
 * Shows the layout that holds the automatic-downloads settings and connects its toolbar to
 * navigation. After the view is created, the toolbar is tied to the host activity's NavController
 * so its title and up button track the current destination.
 */
package android.radioparadise.com.dialogs.settings

import android.os.Bundle
import android.radioparadise.com.R
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.NavHost
import androidx.navigation.ui.setupWithNavController

class FragSettingsAutomaticDownloadsNav : Fragment() {

    companion object {
        fun newInstance() = FragSettingsAutomaticDownloadsNav()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_settings_automatic_downloads_nav, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // requireView returns the view just created. The !! throws if no toolbar exists, and the
        // cast throws if the activity is not a NavHost.
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)!!
        toolbar.setupWithNavController((activity as NavHost).navController)
    }
}
