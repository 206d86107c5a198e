/*
 * Maps AccountManager's account LiveData into AutomotiveSplashState, one state per emitted
 * account, while the splash observes it.
 */
package app.automotive

import android.radioparadise.com.core.managers.AccountManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map

/**
 * Follows the account for the Automotive splash.
 */
class AutomotiveSplashViewModel : ViewModel() {
    val state: LiveData<AutomotiveSplashState> =
        AccountManager.accountLiveData().map { AutomotiveSplashState(it) }
}
