/*
 * Launches the main activity after a full app start and checks the Now Playing screen. The history
 * list fills from the server and is requested again when the drawer opens. When the channel's
 * history request fails, the list falls back to locally played songs. Tapping the cover opens song
 * info for the playing song.
 */
package startup

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.radioparadise.com.R
import android.radioparadise.com.core.data.SongInfo
import android.radioparadise.com.core.data.Songblock
import android.radioparadise.com.core.managers.PlayerManager
import android.radioparadise.com.core.managers.PlayerState
import android.radioparadise.com.core.managers.RpChannel
import android.radioparadise.com.ui.frag.display.FragDisplay
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.cratorsoft.act.ActRPHD_
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import server.ApiServer
import store.HistoryStore
import testing.AppTestRunner
import testing.startApp
import testing.waitFor

/** The launcher activity: Now Playing first, the history drawer, and song info opened from it. */
@RunWith(AppTestRunner::class)
class MainActivityTest {

    /**
     * startApp runs the startup service and waits until the app is ready and the account and
     * channel jobs are done; setup then takes the activity through create, start and resume.
     */
    private fun launch(): ActRPHD_ {
        startApp()
        return Robolectric.buildActivity(ActRPHD_::class.java).setup().get()
    }

    private fun ActRPHD_.history() = findViewById<RecyclerView>(R.id.history_list)

    /**
     * Returns the destination the navigation host shows, read from the host's child fragment
     * manager.
     */
    private fun ActRPHD_.shown(): Fragment? =
        supportFragmentManager.findFragmentById(R.id.nav_host)!!.childFragmentManager.primaryNavigationFragment

    /** Runs the drawer's slide: Robolectric draws no frames, and the slide advances on each draw. */
    private fun settle(view: View) = repeat(40) {
        // Forty rounds of 16 ms move the looper clock 640 ms in all, and each draw into a 1×1
        // bitmap gives the slide one frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        view.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun opensOnNowPlayingWithTheHistoryInItsDrawer() {
        // The request count before launch, so that only requests made by this start are checked
        // below.
        val before = ApiServer.shared.requests.size
        val act = launch()
        assertEquals(R.id.nav_now_playing, act.navController.currentDestination!!.id)
        assertTrue(act.shown() is FragDisplay)

        // Waits up to the default 10 s for at least twenty rows; the first row's title must then
        // belong to a song the server knows.
        assertTrue(waitFor { (act.history().adapter?.itemCount ?: 0) >= 20 })
        assertTrue(ApiServer.shared.requests.drop(before).any { it.startsWith("GET /api/nowplaying_list") })
        val row = act.history().getChildAt(0)
        val title = row.findViewById<TextView>(R.id.title).text.toString()
        assertTrue(title, ApiServer.shared.songs.values.any { it.title == title })

        // Opening the drawer fills the list again.
        val opened = ApiServer.shared.requests.size
        // Requests were counted again just before this, so a later nowplaying_list request can
        // only come from opening the drawer.
        act.openDrawer()
        settle(act.window.decorView)
        assertTrue(act.findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START))
        assertTrue(waitFor { ApiServer.shared.requests.drop(opened).any { it.startsWith("GET /api/nowplaying_list") } })
    }

    @Test
    fun historyFallsBackToThePlayedSongsWhenTheServerFails() {
        startApp()
        val gone = RpChannel(7, "Gone")
        // The nanoTime suffix makes the title unique, so a matching row can only be this played
        // song.
        val played = SongInfo(song_id = "105", title = "Played " + System.nanoTime(), rpChannel = gone)
        HistoryStore.onSongPlayed(played)
        // The server knows no channel 7: its history request fails. (A placeholder state is not saved for later tests.)
        val block = Songblock(song = listOf(played), positionSongInfo = played, rpChannel = gone, cacheSongblockId = "b7")
        // The state is set after startApp and before the activity is built, so the activity starts
        // on channel 7's stopped block; launch() is not used because it would run the start again.
        PlayerManager.setState(PlayerState(stopped = true, songBlock = block, placeHolder = true))
        val act = Robolectric.buildActivity(ActRPHD_::class.java).setup().get()

        assertTrue(waitFor { act.history().childCount > 0 && act.history().getChildAt(0).findViewById<TextView>(R.id.title).text == played.title })
    }

    @Test
    fun coverOpensSongInfoOfThePlayingSong() {
        val act = launch()
        val song = ApiServer.shared.songs.getValue("104")
        val info = SongInfo(song_id = song.id, title = song.title, artist = song.artist, rpChannel = RpChannel(0, "Main Mix"))
        PlayerManager.setState(PlayerState(stopped = true, songBlock = Songblock(song = listOf(info), positionSongInfo = info, cacheSongblockId = "b1")))
        // Only the state changes and nothing plays; the 1 s pause lets the screen take the new
        // song before the cover is tapped.
        waitFor(1000) { false }

        act.findViewById<View>(R.id.img_cover).performClick()
        waitFor(500) { false }
        assertEquals(R.id.nav_song_info, act.navController.currentDestination!!.id)
        val web = act.shown()!!.requireView().findViewById<WebView>(R.id.webView)
        // The URL is also the failure message, so a wrong page shows which address the web view
        // loaded.
        assertTrue(shadowOf(web).lastLoadedUrl, shadowOf(web).lastLoadedUrl.contains("/embedded/song/104?"))
    }
}
