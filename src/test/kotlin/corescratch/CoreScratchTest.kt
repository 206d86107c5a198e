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

@RunWith(RobolectricTestRunner::class)
class CoreScratchTest {
    companion object {
        lateinit var server: ApiServer
        @BeforeClass @JvmStatic fun up() {
            server = ApiServer().start()
            System.setProperty("api.base.url", server.baseUrl)
        }
    }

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
        val t = Thread { App.instance.backgroundStartup() }
        t.start()
        idleUntil(10000) { !t.isAlive }
        println("READY " + idleUntil(10000) { App.isReady() } + " account=" + AccountManager.currentAccount())
        println("CHANNELS " + idleUntil(5000) { ChannelManager.currentState().channelMap.isNotEmpty() } + " " + ChannelManager.getChannelList())
        println("AUTO " + SongblockLoader().load("/").map { it.mediaId + ":" + it.description.title })
        PlaybackController.startStream()
        println("PLAYING " + idleUntil(15000) { !PlayerManager.readState().stopped } + " " + PlayerManager.readState().songBlock.positionSongInfo.title)
        val nm = App.instance.getSystemService(android.app.NotificationManager::class.java)
        println("NOTIF " + idleUntil(5000) { shadowOf(nm).allNotifications.isNotEmpty() } + " " + shadowOf(nm).allNotifications.map { it.extras.getCharSequence("android.title") })
        println("SERVICE " + AudioService.service.get())
        JackingReceiver().onReceive(App.instance, Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        println("STOPPED-BY-JACK " + idleUntil(8000) { PlayerManager.readState().stopped })
        Thread.sleep(700)
        PlaybackController.startStream()
        println("PLAYING2 " + idleUntil(15000) { !PlayerManager.readState().stopped })
        UserPrefs.sleepAt = System.currentTimeMillis() - 1000
        PlayerMonitor.tick()
        println("STOPPED-BY-SLEEP " + idleUntil(8000) { PlayerManager.readState().stopped })
        println("REQUESTS " + server.requests.toList())
    }
}
