package testing

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.radioparadise.com.R
import android.radioparadise.com.core.app.App
import android.radioparadise.com.core.managers.PlayerManager
import android.radioparadise.com.core.slideshow.SlideCacheManager
import android.view.View
import android.widget.TextView
import app.download.NetworkStateHolder
import app.download.PlaybackController
import com.cratorsoft.act.ActRPHD_
import io.paperdb.Paper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import java.time.Duration

/** Playback as the Now Playing screen starts it, the slide cache, and the network as Android reports it. */
object ScreenFixtures {
    /**
     * Leaves the player stopped and its stores settled. A test that played calls it at its end: work still
     * waiting for the main looper when the test ends never runs, and would block the next test's player.
     * Asked again when a block the player was loading as the stop came marks it playing once more.
     */
    fun stopPlayback() {
        // Three rounds at most; the assert below fails the test if playback still runs after them.
        repeat(3) {
            if (PlayerManager.readState().stopped) return@repeat
            PlaybackController.stopStream(onApp = true)
            waitFor(5_000) { PlayerManager.readState().stopped }
            waitFor(1_500) { false } // the command settles; one within 500 ms of the last is dropped
        }
        assertTrue(PlayerManager.readState().stopped)
    }

    /** Presses play, runs the audio service Android would start for it, and waits until the screen shows the playing song. */
    fun play(act: ActRPHD_) {
        // The player is stopped first, so the wait below can only be met by playback that this
        // click starts.
        stopPlayback()
        act.findViewById<View>(R.id.btn_play).performClick()
        runAudioService()
        assertTrue(waitFor(30_000) { showsPlayingSong(act) })
    }

    /** The player plays a song of the server and the screen shows its title. */
    fun showsPlayingSong(act: ActRPHD_): Boolean {
        val state = PlayerManager.readState()
        val song = state.songBlock.positionSongInfo
        // Id "0" is never one of the server's songs, so it counts as no song yet.
        return !state.stopped && song.song_id != "0" && act.findViewById<TextView>(R.id.txt_bottom_title).text.toString() == song.title
    }

    /**
     * An empty slide cache, as in a new process: the app's start then fetches the slides. (The slide
     * manager is an object, so it still holds an earlier test's slides.)
     */
    fun freshSlideCache() {
        SlideCacheManager.replaceCache(HashMap())
        // The stored copy goes too, so neither memory nor disk still holds slides.
        Paper.book().delete("genericImages")
    }

    /** Like [waitFor], with the main looper's clock moving 100 ms a round (animations, delayed posts). */
    fun waitWithClock(millis: Long = 10_000, condition: () -> Boolean): Boolean =
        waitFor(millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); condition() }

    /**
     * Network info saved by goOffline; null when not offline through it, so goOnline then does
     * nothing.
     */
    private var online: NetworkInfo? = null

    /** The network goes, as Android tells the app's network callback. */
    fun goOffline() {
        val manager = App.instance.getSystemService(ConnectivityManager::class.java)
        online = manager.activeNetworkInfo
        val cm = shadowOf(manager)
        cm.setActiveNetworkInfo(null)
        // Setting the info alone does not reach the app, so the callbacks are told of the loss
        // directly.
        cm.networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        assertTrue(waitFor { !NetworkStateHolder.isConnected() })
    }

    /** The network comes back after [goOffline] (the network state holder is an object: a later test would start offline). */
    fun goOnline() {
        // Nothing to restore unless goOffline ran since the last goOnline.
        val info = online ?: return
        online = null
        val cm = shadowOf(App.instance.getSystemService(ConnectivityManager::class.java))
        cm.setActiveNetworkInfo(info)
        cm.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        assertTrue(waitFor { NetworkStateHolder.isConnected() })
    }
}
