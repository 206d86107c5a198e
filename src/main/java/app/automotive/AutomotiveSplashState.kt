package app.automotive

import android.radioparadise.com.core.managers.QAccount

/**
 * What the Automotive splash waits on: the account and its load state (account.asink).
 */
data class AutomotiveSplashState(val account: QAccount)
