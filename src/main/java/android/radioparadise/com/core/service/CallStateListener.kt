package android.radioparadise.com.core.service

import app.download.PlaybackController

import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

/**
 * Phone state listener that reports the end of a call to the player
 */
class CallStateListener : PhoneStateListener() {
    override fun onCallStateChanged(state: Int, incomingNumber: String?) {
        // Only the transition to idle is reported; ringing and off-hook are ignored.
        if (state == TelephonyManager.CALL_STATE_IDLE) {
            PlaybackController.endCall()
        }
    }
}
