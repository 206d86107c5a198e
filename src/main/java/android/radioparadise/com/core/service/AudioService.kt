/*
 * Foreground playback service. A "Start Stream" intent with a PlaybackCommand runs startFG, which
 * opens the media session, requests audio focus, takes Wi-Fi and CPU locks, registers unplug and
 * screen receivers and links notification updates to player state, and then the command goes to
 * ExoWorker. The companion exposes the live instance from onCreate to onDestroy; onDestroy frees
 * locks and receivers and then starts DownloadService.
 */
package android.radioparadise.com.core.service

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Build
import android.os.PowerManager
import android.radioparadise.com.core.app.App
import android.radioparadise.com.core.managers.PlayerManager
import android.radioparadise.com.core.receiver.JackingReceiver

import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.Observer

import app.dispatch.ActionDispatcher
import app.download.PlaybackCommand
import app.download.PlaybackController
import app.media.BluetoothCommander
import app.notification.NotificationFactory
import app.player.PlayerMonitor
import app.receiver.ScreenOnOffReceiver
import app.util2.WakeLocks

import java.util.concurrent.atomic.AtomicReference

import android.radioparadise.com.core.workers.ExoWorker

class AudioService : LifecycleService() {
    private var wifiLocker: WakeLocks? = null
    private var wakeLocker: PowerManager.WakeLock? = null
    private var removeNotificationsOnDestroy = false
    private val jackingReceiver = JackingReceiver()
    private val screenOnOffReceiver = ScreenOnOffReceiver()

    override fun onCreate() {
        super.onCreate()

        currentService.set(this)

        // Promoted at once, before any command is handled, as a service started in the foreground
        // must do promptly; startFG posts the same id 1 again.
        startForeground(1, NotificationFactory.createPlaybackNotification())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        // A null intent or any other action falls through and returns without stopping the
        // service.
        if (intent?.action.equals("Start Stream")) {
            val command = intent?.getParcelableExtra<PlaybackCommand>("CommandState")

            // A missing command or refused focus ends playback with stopStream(true) before
            // anything reaches ExoWorker.
            if (command == null) {
                PlaybackController.stopStream(true)
                return Service.START_NOT_STICKY
            }

            if (!startFG()) {
                PlaybackController.stopStream(true)
                return Service.START_NOT_STICKY
            }

            ExoWorker.dispatchCommand(command)

            // tick the player monitor once a minute until the service is destroyed
            Thread {
                // The state is checked only after each sleep, so the first tick is immediate and
                // the thread may linger up to a minute after destruction.
                while (this@AudioService.lifecycle.currentState != Lifecycle.State.DESTROYED) {
                    PlayerMonitor.tick()

                    Thread.sleep(1000L * 60)
                }
            }.start()
        }

        return Service.START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()

        currentService.set(null)

        wifiLocker?.releaseLocks()
        wakeLocker?.release()

        // Unregistering throws if startFG never ran, e.g. when the command was missing; the empty
        // catches absorb that.
        try {
            unregisterReceiver(jackingReceiver)
        } catch (exc: Exception) {
        }
        try {
            unregisterReceiver(screenOnOffReceiver)
        } catch (exc: Exception) {
        }

        try {
            val downloadIntent = Intent(App.instance.applicationContext, DownloadService::class.java)
            ContextCompat.startForegroundService(App.instance.applicationContext, downloadIntent)
        } catch (exc: Exception) {
        }
    }

    @SuppressLint("InvalidWakeLockTag")
    fun startFG(): Boolean {
        //
        // BT

        BluetoothCommander.postCreateMediaSession()

        // Only the return value depends on focus; setup continues either way.
        val focusOK = BluetoothCommander.requestFocus()

        //
        // Notification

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

        val filterBecomingNoisy = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        registerReceiver(jackingReceiver, filterBecomingNoisy)

        val filterScreenOnOff = IntentFilter()
        filterScreenOnOff.addAction(Intent.ACTION_SCREEN_ON)
        filterScreenOnOff.addAction(Intent.ACTION_SCREEN_OFF)
        registerReceiver(screenOnOffReceiver, filterScreenOnOff)

        // Each state change posts a notification refresh and a media-session sync to
        // ActionDispatcher; the observer is tied to this service's lifecycle, and each startFG
        // call adds one more.
        PlayerManager.instance.stateLiveData.observe(this, Observer {
            ActionDispatcher.instance.post {
                NotificationFactory.updatePlaybackNotification()
                BluetoothCommander.postSyncSession()
            }
        })

        return focusOK
    }

    /**
     * false detaches the notification so it stays after the service stops; true removes it. Both
     * paths end with stopSelf.
     */
    suspend fun stopAndManageNotifications(clearNotifications: Boolean = false) {
        if (!clearNotifications) {
            // The int flags exist from API 24; older versions use the boolean form with the same
            // meaning.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stopForeground(Service.STOP_FOREGROUND_DETACH)
            } else {
                stopForeground(false)
            }

            stopSelf()
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stopForeground(Service.STOP_FOREGROUND_REMOVE)
            } else {
                stopForeground(true)
            }

            removeNotificationsOnDestroy = true

            stopSelf()
        }
    }

    companion object {
        /**
         * service and serviceReference both return this same reference object.
         */
        private val currentService = AtomicReference<AudioService?>(null)
        val service: AtomicReference<AudioService?>
            get() = currentService

        fun serviceReference(): AtomicReference<AudioService?> = currentService
    }
}
