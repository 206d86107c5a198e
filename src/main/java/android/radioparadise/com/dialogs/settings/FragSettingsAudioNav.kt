/*
 * Shows the layout that holds the audio settings and connects its toolbar to navigation. Once the
 * view exists, the toolbar is found and tied to the host activity's NavController, so its title
 * and up button follow the current destination.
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

class FragSettingsAudioNav : Fragment() {

    companion object {
        fun newInstance() = FragSettingsAudioNav()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_settings_audio_nav, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The !! throws if the layout has no toolbar, and the cast on the next line throws if the
        // activity is not a NavHost.
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)!!
        val host = activity as NavHost

        toolbar.setupWithNavController(host.navController)
    }
}
