package tasks

import android.radioparadise.com.core.chromecast.CastSessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Asks the receiver for its status again once a new cast session has settled.
 */
object CastFollowUp {
    fun run() {
        // Cast calls run on the main thread. Without a session no request is sent.
        GlobalScope.launch(Dispatchers.Main) {
            CastSessionManager.getCastSession()?.let { CastSessionManager.sendStatusRequest(it) }
        }
    }
}
