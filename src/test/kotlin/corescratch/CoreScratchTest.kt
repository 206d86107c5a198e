package corescratch

import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.radioparadise.com.core.app.App
import android.radioparadise.com.core.data.UserPrefs
import android.radioparadise.com.core.managers.AccountManager
import android.radioparadise.com.core.managers.ChannelManager
import android.radioparadise.com.core.managers.PlayerManager
import android.radioparadise.com.core.receiver.JackingReceiver
import android.radioparadise.com.core.service.AudioService
import app.download.PlaybackController
import app.player.PlayerMonitor
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.ApiServer
import songblock.SongblockLoader

@RunWith(testing.AppTestRunner::class)
class CoreScratchTest {
    val server get() = ApiServer.shared

    private fun idleUntil(ms: Long, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return true
            Thread.sleep(50)
        }
        return cond()
    }

    @Test fun core() {
        val app = App.instance
        androidx.work.WorkManager.initialize(App.instance, androidx.work.Configuration.Builder().setExecutor(java.util.concurrent.Executors.newSingleThreadExecutor()).build())
        org.robolectric.Robolectric.buildIntentService(android.radioparadise.com.core.service.StartupService::class.java, shadowOf(app).nextStartedService).create().handleIntent()
        println("READY " + idleUntil(10000) { App.isReady() } + " account=" + AccountManager.currentAccount())
        println("CHANNELS " + idleUntil(5000) { ChannelManager.currentState().channelMap.isNotEmpty() } + " " + ChannelManager.getChannelList())
        println("AUTO " + SongblockLoader().load("/").map { it.mediaId + ":" + it.description.title })
        PlaybackController.startStream()
        var started: Intent? = null
        idleUntil(5000) { started = shadowOf(app).nextStartedService; started?.component?.className?.endsWith("AudioService") == true }
        println("STARTED " + started)
        val svc = org.robolectric.Robolectric.buildService(AudioService::class.java, started).create().startCommand(0, 1)
        println("PLAYING " + idleUntil(15000) { PlayerManager.readState().songBlock.positionSongInfo.title.isNotEmpty() } + " " + PlayerManager.readState())
        idleUntil(2000) { false }
        println("FG " + shadowOf(svc.get()).lastForegroundNotification?.extras?.getCharSequence("android.title"))
        val nm = App.instance.getSystemService(android.app.NotificationManager::class.java)
        println("NOTIF " + idleUntil(5000) { shadowOf(nm).allNotifications.isNotEmpty() } + " " + shadowOf(nm).allNotifications.map { it.extras.getCharSequence("android.title").toString() + "/" + it.extras.getCharSequence("android.text") })
        println("SERVICE " + AudioService.service.get())
        JackingReceiver().onReceive(App.instance, Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        println("STOPPED-BY-JACK " + idleUntil(8000) { PlayerManager.readState().stopped })
        Thread.sleep(700)
        PlaybackController.startStream()
        println("PLAYING2 " + idleUntil(15000) { !PlayerManager.readState().stopped })
        UserPrefs.sleepAt = System.currentTimeMillis() - 1000
        PlayerMonitor.tick()
        println("STOPPED-BY-SLEEP " + idleUntil(8000) { PlayerManager.readState().stopped })
 
        println("SVC destroyed? " + AudioService.service.get())
        println("REQUESTS " + server.requests.toList())
    }
}
