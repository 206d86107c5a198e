/*
 * Builds a dialog with a single button whose label shows a favorites cutoff and the count stored
 * for it; tapping the button opens the favorites actions. onCreateDialog inflates the layout,
 * finds the button, wires its click and subscribes to the view model's states. Every state
 * delivered after that rewrites the label through handleState and updateFavsCount, so the button
 * must be assigned before the observer is attached.
 */
package android.radioparadise.com.dialogs.favs

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import android.app.Dialog
import android.os.Bundle
import android.radioparadise.com.core.managers.ChannelManager
import android.radioparadise.com.dialogs.fullscreen.DlgFullscreen
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import style.DialogStyle
import favs.FavsActions
import favs.FavsState
import favs.FavsViewModel
import android.radioparadise.com.R

class DlgFavs : DlgFullscreen() {

    private lateinit var button: AppCompatButton

    /**
     * Scoped to this fragment and created lazily on first access, which is the observe call in
     * onCreateDialog.
     */
    private val viewModel: FavsViewModel by lazy { ViewModelProvider(this).get(FavsViewModel::class.java) }

    private fun handleState(state: FavsState) {
        updateFavsCount(state)
    }

    private fun onFavsClick(v: View) {
        FavsActions.launch(v.context, v)
    }

    fun updateFavsCount(state: FavsState) {
        val cutoff = ChannelManager.computeFavsCutoff()
        // The count is looked up under the cutoff prefixed with "r". For a cutoff of "7", the key
        // is "r7" and the label reads "7+ ( n )", where n is that entry.
        val favorites = cutoff + "+ ( " + state.stats.favsCount["r$cutoff"] + " )"
        button.text = favorites
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val materialDialog = MaterialDialog(requireContext(), DialogStyle())
        val dialog = materialDialog.customView(viewRes = R.layout.dialog_favs, scrollable = true)
        button = dialog.getCustomView().findViewById(R.id.btn_favs)
        button.setOnClickListener { v -> onFavsClick(v) }
        // The fragment is the lifecycle owner, so states reach handleState only while the fragment
        // is active.
        viewModel.states().observe(this, Observer { this.handleState(it) })
        return dialog
    }

    companion object {
        fun create(): DlgFavs {
            return DlgFavs()
        }
    }
}
