/*
 * Shows a song's details by hosting the site's embedded song page in a WebView. The first song
 * state from the view model triggers a full page load with the account's user id and password in
 * the query. Later songs only send a navigate command into the loaded page. Account changes reload
 * the page, and rating events for the shown song push the cached rating into the page. The
 * companion functions receive the fragment and WebView explicitly and share its songId and
 * embeddedLoaded fields. The toolbar menu jumps to the playing song, opens the drawer, or hands
 * the site's song URL to LoginLauncher and leaves.
 */
package android.radioparadise.com.ui.frag.info

import android.graphics.Color
import android.os.Bundle
import android.radioparadise.com.core.managers.AccountManager
import android.radioparadise.com.core.managers.PlayerManager
import android.radioparadise.com.core.managers.QAccount
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.NavHost
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.setupWithNavController
import app.download.SongDataCache
import app.util2.LoginLauncher
import com.cratorsoft.act.ActRPHD_
import config.ApiConfig
import java.net.URLEncoder
import rating.RatingEvent
import rating.RatingManager
import android.radioparadise.com.R
import songinfo.EmbeddedJsBridge
import songinfo.InfoState
import songinfo.InfoViewModel
import timber.log.Timber

class FragInfo : Fragment() {

    /**
     * Holds the id of the song being shown; "0" means none yet, which is the same value the menu
     * treats as no current song.
     */
    private var songId: String = "0"
    private val viewModel by lazy { ViewModelProviders.of(this).get(InfoViewModel::class.java) }
    /**
     * True once a full page load has been issued into the current WebView.
     */
    private var embeddedLoaded = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The load is requested only on first creation, because after recreation the retained view
        // model already holds the song state.
        if (savedInstanceState == null) {
            val song_id = arguments?.getString("song_id")
            song_id?.let { viewModel.loadSong(it) }
        }
        Timber.d("FRAGD oncreate")
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Timber.d("FRAGD oncreateView")
        val rootView = inflater.inflate(R.layout.frag_info, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val webView = requireView().findViewById<WebView>(R.id.webView)
        // A new view brings a new, empty WebView, so the flag must be reset or the next state
        // would only send a navigate call to a blank page.
        embeddedLoaded = false
        viewModel.state.observe(viewLifecycleOwner) { handleSongState(this, webView, it) }
        // LiveData delivers any value it already holds when observed, so this can load the page
        // with whatever songId holds at that moment.
        AccountManager.accountLiveData().observe(viewLifecycleOwner) { loadEmbeddedSong(webView, this, it) }
        RatingManager.ratingEvents().observe(viewLifecycleOwner) { updateSongRating(this, webView, it) }
        val toolbar: Toolbar = requireView().findViewById(R.id.toolbar)
        toolbar.setupWithNavController((activity as NavHost).navController)
        toolbar.inflateMenu(R.menu.menu_info)
        toolbar.setOnMenuItemClickListener { item -> onMenuItemClick(webView, this, item) }
        Timber.d("FRAGD VIEW CREATED::")
    }

    fun playSong(song_id: String) {
        viewModel.loadSong(song_id)
    }

    companion object {
        private fun updateSongRating(fragInfo: FragInfo, webView: WebView, ratingEvent: RatingEvent) {
            // Events for other songs are ignored. The rating is read from SongDataCache, and if it
            // holds no entry for the song, nothing is sent to the page.
            if (ratingEvent.songId() == fragInfo.songId) {
                val songData = SongDataCache.readSongData(fragInfo.songId)
                songData?.let {
                    webView.evaluateJavascript("window.rpcommand.updateSongRating('" + it.song_id + "','" + it.user_rating + "')", null)
                }
            }
        }

        private fun handleSongState(fragSongInfo: FragInfo, webView: WebView, state: InfoState) {
            // Station breaks and stub entries have no song page, so the screen navigates back
            // instead of loading anything.
            if (state.songInfo.isStationBreak || state.songInfo.stub) {
                (fragSongInfo.activity as NavHost).navController.navigateUp()
                return
            }
            fragSongInfo.songId = state.songInfo.song_id
            val songId = fragSongInfo.songId

            // Once the embedded page is loaded, later songs are shown by in-page navigation
            if (fragSongInfo.embeddedLoaded) {
                webView.evaluateJavascript("window.rpcommand.navigate('/embedded/song/" + songId + "')", null)
                return
            }
            val currentAccount = AccountManager.currentAccount()
            // Form-encoding keeps the credentials from breaking the query; for example, a user id
            // of "a b&c" becomes "a+b%26c".
            val unm: String = URLEncoder.encode(currentAccount.user_id, "UTF-8")
            val pwd: String = URLEncoder.encode(currentAccount.passwd, "UTF-8")

            // The bridge becomes window.EMBEDDED_INTERFACE for the page's scripts, which only run
            // because JavaScript is enabled below.
            webView.addJavascriptInterface(EmbeddedJsBridge(fragSongInfo.activity as ActRPHD_), "EMBEDDED_INTERFACE")
            WebView.setWebContentsDebuggingEnabled(true)
            webView.settings.javaScriptEnabled = true
            webView.settings.allowContentAccess = true
            webView.settings.allowFileAccess = true
            webView.settings.domStorageEnabled = true
            webView.setBackgroundColor(Color.BLACK)

            // For song_id 123 this loads baseUrl +
            // "/embedded/song/123?native=1&embedded=1&id=<user>&token=<passwd>", and the flag set
            // after it routes every later state to the navigate branch.
            webView.loadUrl(ApiConfig.baseUrl() + "/embedded/song/" + songId + "?native=1&embedded=1&id=" + unm + "&token=" + pwd)
            fragSongInfo.embeddedLoaded = true
        }

        private fun loadEmbeddedSong(webView: WebView, fragSongInfo: FragInfo, account: QAccount?) {
            // Uses the fragment's current songId and leaves embeddedLoaded as it is, so later song
            // changes still go through in-page navigation.
            webView.loadUrl(ApiConfig.baseUrl() + "/embedded/song/" + fragSongInfo.songId + "?native=1&embedded=1&id=" + URLEncoder.encode(account?.user_id, "UTF-8") + "&token=" + URLEncoder.encode(account?.passwd, "UTF-8"))
        }

        private fun onMenuItemClick(webView: WebView, fragSongInfo: FragInfo, it: MenuItem): Boolean {
            val id = it.itemId
            if (id == R.id.actionCurrentSong) {
                // The target is the song at the player's current position, not the one being
                // shown; when its id is "0", the click is consumed without doing anything.
                val songInfo = PlayerManager.currentState().songBlock.positionSongInfo
                if (songInfo.song_id != "0") {
                    webView.evaluateJavascript("window.rpcommand.navigate('/embedded/song/" + songInfo.song_id + "')", null)
                }
                return true
            } else if (id == R.id.actionDrawer) {
                (fragSongInfo.activity as ActRPHD_).openDrawer()
                return true
            } else if (id == R.id.actionOpenSite) {
                val currentAccount = AccountManager.currentAccount()
                val unm: String = URLEncoder.encode(currentAccount.user_id, "UTF-8")
                // The session token stays in the app: the browser would keep it in its history.
                LoginLauncher.openUrl(ApiConfig.baseUrl() + "/music/song/" + fragSongInfo.songId + "?native=1&1&id=" + unm)
                // After the URL is handed off, the info screen is popped from the navigation
                // stack.
                fragSongInfo.findNavController().navigateUp()
                return true
            }
            // Unknown item ids are also reported as handled, so every click stops here.
            return true
        }
    }
}
