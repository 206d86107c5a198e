/*
 * Foreground service that keeps the device awake while the cache downloads. startFG posts the
 * cache notification, takes Wi-Fi and CPU locks and then watches two states: the service stops
 * itself once downloading ends or playback resumes. onDestroy frees the locks.
 */
package android.radioparadise.com.core.service

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.radioparadise.com.core.managers.PlayerManager
import android.radioparadise.com.core.workers.CacheManager

import androidx.lifecycle.LifecycleService
import androidx.lifecycle.Observer

import app.notification.NotificationFactory
import app.util2.WakeLocks

class DownloadService : LifecycleService() {
    private var wifiLocker: WakeLocks? = null
    private var wakeLocker: PowerManager.WakeLock? = null

    override fun onDestroy() {
        super.onDestroy()
        wifiLocker?.releaseLocks()
        wakeLocker?.release()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        startFG()
        return Service.START_NOT_STICKY
    }

    @SuppressLint("InvalidWakeLockTag")
    fun startFG() {
        //
        // Notification

        val cacheManager = CacheManager.instance

        // Posted here only if a download runs or playback is stopped; otherwise the player
        // observer below decides.
        if (cacheManager.readState().downloading || PlayerManager.instance.readState().stopped) {
            startForeground(2, NotificationFactory.createCacheNotification(this))
        }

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

        // LiveData hands its current value to a new observer, so both checks run once right away
        // as well as on later changes.
        cacheManager.liveState.observe(this, Observer {
            if (!it.downloading) {
                stopSelf()
            }
        })

        PlayerManager.instance.stateLiveData.observe(this, Observer { state ->
            if (!state.stopped) {
                stopSelf()
            } else {
                // While stopped, each player update posts notification id 2 again, which refreshes
                // it.
                startForeground(2, NotificationFactory.createCacheNotification(applicationContext))
            }
        })
    }
}
