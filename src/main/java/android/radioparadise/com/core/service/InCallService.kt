/*
 * Foreground service that watches call state: it shows the playback notification, takes Wi-Fi and
 * CPU locks and registers CallStateListener, which reports the return to idle to
 * PlaybackController. onDestroy frees the locks and stops the listening.
 */
package android.radioparadise.com.core.service

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

import androidx.lifecycle.LifecycleService

import app.notification.NotificationFactory
import app.util2.WakeLocks

class InCallService : LifecycleService() {
    private var wifiLocker: WakeLocks? = null
    private var wakeLocker: PowerManager.WakeLock? = null
    private var telephonyManager: TelephonyManager? = null
    private var mPhoneListener: PhoneStateListener = CallStateListener()

    override fun onDestroy() {
        super.onDestroy()
        wifiLocker?.releaseLocks()
        wakeLocker?.release()

        // Requires startFG to have set telephonyManager first.
        telephonyManager!!.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        startFG()
        return Service.START_NOT_STICKY
    }

    @SuppressLint("InvalidWakeLockTag")
    fun startFG() {
        // Uses id 1, the same id AudioService uses, so both post into one notification slot.
        startForeground(1, NotificationFactory.createPlaybackNotification())

        //
        // prevent wifi from sleeping

        // A start while running releases the locks of the earlier one before taking new ones.
        wifiLocker?.releaseLocks()
        wakeLocker?.release()
        wifiLocker = WakeLocks(this)
        wifiLocker?.acquireLocks()

        //
        // prevent app from sleeping

        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLocker = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "rphd:wake lock")
        wakeLocker?.acquire()

        //
        // intercept calls

        telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Call-state events go to CallStateListener until onDestroy passes LISTEN_NONE.
        telephonyManager!!.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE)
    }
}
