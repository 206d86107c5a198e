/*
 * Shows a splash screen for the automotive build that waits for the account state to settle and
 * then closes its hosting activity. Once the view exists, it asks AccountManager to refresh after
 * 2000. From onCreateView it also observes the view model's state, and each state goes through the
 * companion's dispatchState into handleState. handleState skips the first delivery. After that,
 * the activity finishes once the account's asink is Done, after clearing the media playback state,
 * or once it is Failure; any other asink leaves the screen showing.
 */
package android.radioparadise.com.ui.automotive.frag.splash

import android.os.Bundle
import android.radioparadise.com.core.arch.Asink
import android.radioparadise.com.core.managers.AccountManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import app.automotive.AutomotiveSplashState
import app.automotive.AutomotiveSplashViewModel
import app.media.MediaSessionController
import android.radioparadise.com.R
import timber.log.Timber

class FragAutomotiveSplash : Fragment() {
    /**
     * Only ever cleared, at the end of every handleState call, so exactly one delivery per
     * fragment instance is skipped.
     */
    private var firstState = true
    private val viewModel by lazy { ViewModelProviders.of(this).get(AutomotiveSplashViewModel::class.java) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        viewModel.state.observe(viewLifecycleOwner) { dispatchState(this, it) }
        return inflater.inflate(R.layout.frag_automotive_splash, container, false)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The refresh is requested here, so the Done or Failure it produces arrives after the
        // observer from onCreateView is in place.
        AccountManager.refreshAfter(2000)
    }

    fun handleState(state: AutomotiveSplashState) {
        Timber.d("------------ FragAutomotiveSplashStateChange %s", "ready:" + (state.account.asink is Asink.Done) + " ")
        // The first state delivered on subscription is ignored
        if (!firstState) {
            // Only the Done path clears the media session's playback state; the Failure path
            // finishes without touching it.
            if (state.account.asink is Asink.Done) {
                MediaSessionController.clearPlaybackState()
                // requireActivity throws IllegalStateException when the fragment is not attached,
                // and the empty catch turns that into no action.
                try {
                    requireActivity().finish()
                } catch (e:Exception) {}
            } else if (state.account.asink is Asink.Failure) {
                try {
                    requireActivity().finish()
                } catch (e:Exception) {}
            }
        }
        firstState = false
    }

    companion object {
        private fun dispatchState(currentFrag: FragAutomotiveSplash, state: AutomotiveSplashState) {
            currentFrag.handleState(state)
        }
    }
}
