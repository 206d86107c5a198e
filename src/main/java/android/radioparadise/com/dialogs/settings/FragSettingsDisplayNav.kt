/*
 * Inflates frag_settings_display_nav and, once the view exists, ties the layout's toolbar to the
 * navigation controller. The host activity must implement NavHost, or the cast throws.
 */
package android.radioparadise.com.dialogs.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.NavHost
import androidx.navigation.ui.setupWithNavController
import android.radioparadise.com.R

/**
 * Hosts a settings page and binds its toolbar to the activity's NavController.
 */
class FragSettingsDisplayNav : Fragment() {

    companion object {
        fun newInstance(): FragSettingsDisplayNav = FragSettingsDisplayNav()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.frag_settings_display_nav, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The !! throws if the layout has no view with id toolbar. The toolbar is bound after
        // super so the view is fully created.
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)!!
        toolbar.setupWithNavController((activity as NavHost).navController)
    }
}
