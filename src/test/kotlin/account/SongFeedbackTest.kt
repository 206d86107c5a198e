/*
 * Tests rating, comments and favourites for a logged-in user against ApiServer.shared. play starts
 * the stream through PlaybackController, catches the AudioService start the app requested and runs
 * that service with Robolectric, then waits until Now Playing shows the player's song. network
 * fakes losing or regaining connectivity through the shadow ConnectivityManager and its callbacks.
 * Assertions read the server's records (ratings, comments, cutoff) and the app's state.
 */
package account

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.radioparadise.com.R
import android.radioparadise.com.core.app.App
import android.radioparadise.com.core.data.SongInfo
import android.radioparadise.com.core.managers.AccountManager
import android.radioparadise.com.core.managers.ChannelManager
import android.radioparadise.com.core.managers.PlayerManager
import android.radioparadise.com.core.service.AudioService
import android.radioparadise.com.dialogs.favs.DlgFavs
import android.radioparadise.com.dialogs.prompt.DlgPromptRateSong
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.api.ApiClient
import app.download.NetworkStateHolder
import app.download.PlaybackController
import app.util2.LoginLauncher
import com.afollestad.materialdialogs.WhichButton
import com.cratorsoft.act.ActRPHD_
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowPopupMenu
import server.ApiServer
import testing.AccountFixtures.logIn
import testing.AccountFixtures.mainActivity
import testing.AccountFixtures.newAccount
import testing.AccountFixtures.press
import testing.AccountFixtures.settle
import testing.AccountFixtures.shown
import testing.AccountFixtures.startSettled
import testing.AccountFixtures.view
import testing.AppTestRunner
import testing.waitFor

/** Rating, comments and favourites of a logged-in listener, against the replacement server. */
@RunWith(AppTestRunner::class)
class SongFeedbackTest {
    private val server get() = ApiServer.shared

    @Before fun start() { startSettled() }

    /**
     * Server-side id of the account; the !! fails the test if the email is unknown.
     */
    private fun userId(email: String) = server.user(email)!!.id

    /**
     * Builds the song from the server's catalogue; getValue throws if the id is not there.
     */
    private fun song(id: String) = SongInfo(song_id = id, title = server.songs.getValue(id).title, artist = server.songs.getValue(id).artist)

    /** What the play button asks for, with the audio service Android would start for it; ends once Now Playing shows the song. */
    private fun play(act: ActRPHD_) {
        PlaybackController.startStream()
        var intent: Intent? = null
        // Keeps reading the next started service until it targets AudioService, and holds on to
        // that intent.
        waitFor { intent = shadowOf(App.instance).nextStartedService; intent?.component?.className == AudioService::class.java.name }
        // Robolectric only records the start request, so the service is built and started here
        // with the captured intent.
        Robolectric.buildService(AudioService::class.java, intent).create().startCommand(0, 1)
        val title = act.findViewById<TextView>(R.id.txt_bottom_title)
        // Waits up to 15 s for a non-empty bottom title equal to the current song's title.
        waitFor(15_000) { title.text.isNotEmpty() && title.text.toString() == PlayerManager.readState().songBlock.positionSongInfo.title }
    }

    /** The network goes (null) or comes back, as Android tells the app's network callback. */
    private fun network(info: NetworkInfo?) {
        val cm = shadowOf(App.instance.getSystemService(ConnectivityManager::class.java))
        // The active network info is set first, so the app sees it when the callbacks fire.
        cm.setActiveNetworkInfo(info)
        // Every registered callback hears onLost for null and onAvailable otherwise.
        cm.networkCallbacks.forEach { if (info == null) it.onLost(ShadowNetwork.newInstance(1)) else it.onAvailable(ShadowNetwork.newInstance(1)) }
        // Waits until the app's NetworkStateHolder agrees with the faked network.
        assertTrue(waitFor { NetworkStateHolder.isConnected() == (info != null) })
    }

    private fun rate(act: ActRPHD_, song: SongInfo, button: Int) {
        LoginLauncher.launch(act.supportFragmentManager, song, false)
        // Clicks one rating button in the prompt, found by its tag promptRateSong.
        shown(act, "promptRateSong").view<View>(button).performClick()
    }

    @Test fun ratingFromNowPlayingReachesTheServerAndShows() {
        val email = newAccount(validated = false)
        logIn(email)
        val act = mainActivity()
        play(act)
        // The rating button in Now Playing opens the prompt for the playing song.
        act.findViewById<View>(R.id.btn_rating).performClick()
        val dlg = shown(act, "promptRateSong") as DlgPromptRateSong
        // The id comes from the dialog, so the checks follow whatever song is playing.
        val songId = dlg.songInfo!!.song_id
        dlg.view<View>(R.id.rating_8).performClick()
        assertTrue(waitFor { server.ratingsOf(userId(email))[songId] == 8 })
        val rating = act.findViewById<TextView>(R.id.txt_rating)
        // Waits up to 20 s; it passes only while the same song is still playing and its rating
        // shows 8.
        assertTrue(waitFor(20_000) { PlayerManager.readState().songBlock.positionSongInfo.song_id == songId && rating.text.toString() == "8" })
    }

    /** Offline the rating waits in the queue; back online, the next task sends it too. */
    @Test fun ratingWhileOfflineIsQueuedAndSentOnceOnline() {
        val email = newAccount(validated = false)
        logIn(email)
        val act = mainActivity()
        // Kept so the network can be restored later.
        val online = App.instance.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        network(null)
        rate(act, song("104"), R.id.rating_6)
        // The condition is never true, so this just waits one second, giving a queued rating time
        // to reach the server if it were going to.
        waitFor(1000) { false }
        // Nothing reached the server while offline.
        assertNull(server.ratingsOf(userId(email))["104"])

        network(online)
        rate(act, song("105"), R.id.rating_9)
        // Both ratings arrive: the queued 104 goes out together with 105.
        assertTrue(waitFor { server.ratingsOf(userId(email)) == mapOf("104" to 6, "105" to 9) })
    }

    @Test fun commentFromTheRatingPromptIsPosted() {
        val email = newAccount()
        logIn(email)
        val act = mainActivity()
        LoginLauncher.launch(act.supportFragmentManager, song("106"), true)
        // Pressing positive on this prompt leads to the comment dialog, tag promptAddCacheBlock.
        shown(act, "promptRateSong").press(WhichButton.POSITIVE)
        val dlg = shown(act, "promptAddCacheBlock")
        dlg.view<EditText>(R.id.comment_input).setText("Lovely tune")
        dlg.press(WhichButton.POSITIVE)
        // The server stores the comment as the email's local part, a colon and the text.
        assertTrue(waitFor { server.commentsOf("106").contains(email.substringBefore('@') + ": Lovely tune") })
    }

    /** Counts per cutoff come from list_chan_favscount for the stored account; a chosen cutoff goes to update_chan_99_cutoff. */
    @Test fun favouritesShowTheServersCountsAndSendTheCutoff() {
        val email = newAccount()
        logIn(email)
        // Rates through the API client directly: 9 and 8 count for 5+, and 9, 8 and 4 count for
        // 4+.
        ApiClient.api.rateSong("101", "9").execute()
        ApiClient.api.rateSong("102", "8").execute()
        ApiClient.api.rateSong("103", "4").execute()
        // Reloads the account so the favourites counts are fetched; settle lets that finish.
        AccountManager.loadAccount()
        settle()
        // Every channel the server offers appears in the app's channel list.
        assertTrue(ChannelManager.getChannelList().map { it.name }.containsAll(server.channels.values.map { it.title }))

        val act = mainActivity()
        DlgFavs.create().show(act.supportFragmentManager, "promptFavs")
        val button = shown(act, "promptFavs").view<Button>(R.id.btn_favs)
        // Two songs are rated 5 or more (9 and 8), giving "5+ ( 2 )".
        assertEquals("5+ ( 2 )", button.text.toString())
        button.performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Menu item 4 is the 4+ cutoff: three songs (9, 8 and 4) qualify.
        assertEquals("4+ ( 3 )", popup.menu.findItem(4).title.toString())
        // Picking item 8 chooses cutoff 8, which is sent to the server.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(8))
        // Both the server and ChannelManager's state must show the new cutoff.
        assertTrue(waitFor { server.cutoffOf(userId(email)) == 8 && ChannelManager.currentState().favsCutoff == 8 })
    }
}
