/*
 * Checks the history list in the main activity's drawer, online and offline. Online, rows come
 * from the shared server's nowplaying_list in pages of 20. Scrolling to the last row asks for the
 * next page, also when the adapter is rebuilt from an existing view state. Offline, the rows are
 * the plays kept in HistoryStore, in the store's order. row reads the title, artist and album
 * texts of a bound row. end stops playback and brings the network back so the next test starts
 * online.
 */
package screens

import android.radioparadise.com.R
import android.radioparadise.com.core.managers.PlayerManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.history.HistoryAdapter
import com.cratorsoft.act.ActRPHD_
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import server.ApiServer
import store.HistoryStore
import testing.AccountFixtures.mainActivity
import testing.AppTestRunner
import testing.ScreenFixtures.goOffline
import testing.ScreenFixtures.goOnline
import testing.ScreenFixtures.play
import testing.ScreenFixtures.stopPlayback
import testing.startApp
import testing.waitFor

/** The played-songs history in the main activity's drawer. */
@RunWith(AppTestRunner::class)
class HistoryTest {
    @After fun end() {
        stopPlayback()
        goOnline()
    }

    /**
     * A getter, so ApiServer.shared is read again on every use.
     */
    private val server get() = ApiServer.shared

    private fun list(act: ActRPHD_) = act.findViewById<RecyclerView>(R.id.history_list)

    private fun row(act: ActRPHD_, position: Int): List<String> {
        // The !! requires the row at this position to be bound. Callers wait for that first.
        val view = list(act).findViewHolderForAdapterPosition(position)!!.itemView
        return listOf(R.id.title, R.id.artist, R.id.album).map { view.findViewById<TextView>(it).text.toString() }
    }

    @Test fun historyListsPlayedSongsPageByPageFromTheServer() {
        startApp()
        val act = mainActivity()
        val list = list(act)
        // 20 songs of api/nowplaying_list and the row that loads more.
        assertTrue(waitFor { list.adapter!!.itemCount == 21 && list.findViewHolderForAdapterPosition(0) != null })
        val song = server.songs.values.first { it.title == row(act, 0)[0] }
        assertEquals(listOf(song.title, song.artist, song.album), row(act, 0))

        // Position 20 is the load-more row. Reaching it must request list_offset=20, and the count
        // then becomes 41: 40 songs and the row.
        list.scrollToPosition(20)
        assertTrue(waitFor { list.adapter!!.itemCount == 41 })
        assertTrue(server.requests.any { it.startsWith("GET /api/nowplaying_list?list_offset=20&") })

        // An adapter made on a state with more pages, as a new activity makes it, asks for the next one too.
        list.adapter = HistoryAdapter(act, (list.adapter as HistoryAdapter).viewState)
        list.scrollToPosition(40)
        assertTrue(waitFor { server.requests.any { it.startsWith("GET /api/nowplaying_list?list_offset=40&") } })
    }

    /** Without network the drawer lists the plays kept in the history store, newest first. */
    @Test fun offlineHistoryListsThePlaysOfTheStore() {
        startApp()
        val act = mainActivity()
        play(act)
        val playing = PlayerManager.readState().songBlock.positionSongInfo
        // Waits until the newest offline history entry is the song now playing.
        assertTrue(waitFor { HistoryStore.state().offlineHistoryList.firstOrNull()?.song_id == playing.song_id })

        goOffline()
        // A new activity made after going offline, so its drawer is built without network.
        val offline = mainActivity()
        val list = list(offline)
        assertTrue(waitFor { list.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.title)?.text == playing.title })
        assertEquals(listOf(playing.title, playing.artist, playing.album), row(offline, 0))
        // The adapter holds at most the store's first 20 plays, in the store's order.
        assertEquals(HistoryStore.state().offlineHistoryList.take(20), (list.adapter as HistoryAdapter).viewState.historyList)
    }
}
