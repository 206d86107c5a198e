/*
 * Tests the song info screen inside the running app: each test reaches FragInfo from the
 * now-playing title button or from a history row, then checks the WebView's loaded URL, the
 * JavaScript it was asked to run, and the toolbar menu actions. The private helpers find the
 * FragInfo inside the nav host, build the expected embedded page URL from the current account, and
 * wait for a history row to be bound before reading its song id. On TV or offline, the same taps
 * must open a "songinfo" dialog instead and leave navigation alone.
 */
package screens

import android.app.UiModeManager
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.radioparadise.com.R
import android.radioparadise.com.core.app.App
import android.radioparadise.com.core.managers.AccountManager
import android.radioparadise.com.core.managers.PlayerManager
import android.radioparadise.com.ui.frag.info.FragInfo
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import app.history.HistoryAdapter
import com.cratorsoft.act.ActRPHD_
import config.ApiConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import songinfo.EmbeddedJsBridge
import testing.AccountFixtures.mainActivity
import testing.AccountFixtures.shown
import testing.AppTestRunner
import testing.ScreenFixtures.goOffline
import testing.ScreenFixtures.goOnline
import testing.ScreenFixtures.play
import testing.ScreenFixtures.stopPlayback
import testing.ScreenFixtures.waitWithClock
import testing.startApp
import testing.waitFor
import java.net.URL
import java.net.URLEncoder

/** Song info: FragInfo's web page from the server for the current or a chosen song, its menu, and DlgSongInfo on TV or offline. */
@RunWith(AppTestRunner::class)
class SongInfoTest {
    /**
     * Runs after each test so that playback started by play() and the offline state set by
     * goOffline() do not carry into the next test.
     */
    @After fun end() {
        stopPlayback()
        goOnline()
    }

    /**
     * The shown destination lives in the nav_host fragment's own child manager, so the lookup goes
     * through that manager's primaryNavigationFragment. The safe cast yields null while another
     * destination is shown, which the waitFor calls poll on.
     */
    private fun info(act: ActRPHD_): FragInfo? =
        act.supportFragmentManager.findFragmentById(R.id.nav_host)?.childFragmentManager?.primaryNavigationFragment as? FragInfo

    /**
     * Uses !! on info(act), so call it only after waiting for info(act)?.view to be non-null.
     */
    private fun webView(act: ActRPHD_) = info(act)!!.requireView().findViewById<WebView>(R.id.webView)

    /**
     * Expected page URL: base URL, "/embedded/song/", the song id, the native and embedded flags,
     * then the account's user_id and passwd URL-encoded as id and token. For user "a b" the id
     * part reads "id=a+b".
     */
    private fun pageUrl(songId: String): String {
        val account = AccountManager.currentAccount()
        return ApiConfig.baseUrl() + "/embedded/song/" + songId + "?native=1&embedded=1&id=" +
            URLEncoder.encode(account.user_id, "UTF-8") + "&token=" + URLEncoder.encode(account.passwd, "UTF-8")
    }

    /**
     * Returns the song id at that position together with the row's clickable container. It first
     * waits for a bound view holder, because rows exist only after the list is filled and laid
     * out.
     */
    private fun historyRow(act: ActRPHD_, position: Int): Pair<String, View> {
        val list = act.findViewById<RecyclerView>(R.id.history_list)
        assertTrue(waitFor { list.findViewHolderForAdapterPosition(position) != null })
        // Takes the id from the adapter's view state, the same value the page URL is built from,
        // rather than from the row's text.
        val id = (list.adapter as HistoryAdapter).viewState.historyList[position].song_id
        return id to list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById(R.id.container)
    }

    @Test fun songInfoShowsTheCurrentSongsPageAndItsMenuWorks() {
        startApp()
        val act = mainActivity()
        play(act)
        // Read before the click, so the expected id and title belong to the song playing when the
        // page opens.
        val song = PlayerManager.readState().songBlock.positionSongInfo
        act.findViewById<View>(R.id.btn_songArtistTitle).performClick()
        assertTrue(waitFor { info(act)?.view != null })
        assertEquals(R.id.nav_song_info, act.navController.currentDestination!!.id)
        val web = webView(act)
        // lastLoadedUrl is the last URL passed to loadUrl, so this pins the whole query string,
        // token included.
        assertEquals(pageUrl(song.song_id), shadowOf(web).lastLoadedUrl)
        // Fetches the same URL from the test server and requires the page heading to hold the
        // song's title.
        assertTrue(URL(shadowOf(web).lastLoadedUrl).readText().contains("<h1>" + song.title + "</h1>"))
        assertTrue(shadowOf(web).getJavascriptInterface("EMBEDDED_INTERFACE") is EmbeddedJsBridge)

        val toolbar = info(act)!!.requireView().findViewById<Toolbar>(R.id.toolbar)
        // performIdentifierAction fires the item as if it were tapped. The current-song action is
        // expected to move the already loaded page with a JavaScript navigate call, not to load a
        // new URL.
        toolbar.menu.performIdentifierAction(R.id.actionCurrentSong, 0)
        val current = PlayerManager.readState().songBlock.positionSongInfo.song_id
        assertEquals("window.rpcommand.navigate('/embedded/song/$current')", shadowOf(web).lastEvaluatedJavascript)

        toolbar.menu.performIdentifierAction(R.id.actionDrawer, 0)
        val drawer = act.findViewById<DrawerLayout>(R.id.drawer_layout)
        // The drawer slides in as it is drawn.
        val decor = act.window.decorView
        // Gives draw() a full-window target. Each draw lets the drawer advance its slide until it
        // reports open.
        val canvas = Canvas(Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888))
        assertTrue(waitWithClock { decor.draw(canvas); drawer.isDrawerOpen(GravityCompat.START) })
        drawer.closeDrawers()

        toolbar.menu.performIdentifierAction(R.id.actionOpenSite, 0)
        val browser = shadowOf(App.instance).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // The site action opens an ACTION_VIEW intent for the public "/music/song/" page of the
        // song shown, not the embedded one.
        assertTrue(browser.dataString!!.startsWith(ApiConfig.baseUrl() + "/music/song/" + song.song_id + "?"))
        assertEquals("the browser gets no session token", null, browser.data!!.getQueryParameter("token"))
        assertEquals(R.id.nav_now_playing, act.navController.currentDestination!!.id)
    }

    @Test fun songInfoOpensForASongTappedInTheHistory() {
        startApp()
        val act = mainActivity()
        val (first, row) = historyRow(act, 0)
        row.performClick()
        assertTrue(waitFor { info(act)?.view != null })
        assertEquals(pageUrl(first), shadowOf(webView(act)).lastLoadedUrl)

        // With song info open, another row changes the song in the page.
        val (second, row2) = historyRow(act, 1)
        row2.performClick()
        // While the page is already open, a second history tap is expected to arrive as a
        // JavaScript navigate to that song, and the destination stays song info.
        assertTrue(waitFor { shadowOf(webView(act)).lastEvaluatedJavascript == "window.rpcommand.navigate('/embedded/song/$second')" })
        assertEquals(R.id.nav_song_info, act.navController.currentDestination!!.id)
    }

    /** On TV, or without network, the song's details come in DlgSongInfo instead of the web page. */
    @Test fun onTvOrOfflineSongInfoIsADialog() {
        startApp()
        // TV mode is set on the shadow UiModeManager before the activity is taken and the title is
        // tapped, so the tap runs with TV mode on.
        shadowOf(App.instance.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        val tv = mainActivity()
        play(tv)
        val song = PlayerManager.readState().songBlock.positionSongInfo
        tv.findViewById<View>(R.id.btn_songArtistTitle).performClick()
        val dlg = shown(tv, "songinfo")
        assertEquals(song.title, dlg.dialog!!.findViewById<TextView>(R.id.tvInfoTitle).text.toString())
        // The dialog opens over now playing, with no navigation to song info.
        assertEquals(R.id.nav_now_playing, tv.navController.currentDestination!!.id)

        // Normal mode is set again so that the second half tests only the offline case.
        shadowOf(App.instance.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL)
        val act = mainActivity()
        val (_, row) = historyRow(act, 0)
        // The row is found while still online, and the network is dropped just before the tap, so
        // only the tap runs offline.
        goOffline()
        row.performClick()
        val fromHistory = shown(act, "songinfo")
        // The expected title comes from the same history entry at position 0 that was tapped.
        val title = (act.findViewById<RecyclerView>(R.id.history_list).adapter as HistoryAdapter).viewState.historyList[0].title
        assertEquals(title, fromHistory.dialog!!.findViewById<TextView>(R.id.tvInfoTitle).text.toString())
    }
}
