package cache

import android.radioparadise.com.core.managers.PlayerManager
import android.radioparadise.com.core.workers.CacheManager
import android.radioparadise.com.core.chromecast.CastSessionManager
import android.radioparadise.com.dialogs.cache.DlgPromptEditOfflinePrefs
import android.widget.SeekBar
import app.download.CacheDownloadManager
import app.download.PlaybackController
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.customview.getCustomView
import com.cratorsoft.act.ActRPHD_
import com.google.android.gms.cast.framework.CastSession
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import android.radioparadise.com.R
import testing.AccountFixtures.mainActivity
import testing.AppTestRunner
import testing.press
import testing.runAudioService
import testing.show
import testing.startApp
import testing.waitFor

@RunWith(AppTestRunner::class)
class BufferAheadTest {

    @Before fun fresh() = freshCache()
    @After fun quiet() = settle()

    /** With buffer-ahead on, the channel's next minutes download; playing from them keeps the buffer following and topped up; turned off, it is dropped. */
    @Test
    fun bufferAheadFillsWhilePlayingAndIsClearedWhenOff() {
        startApp()
        val act = mainActivity()
        act.bufferAhead(steps = 1) // 15 minutes; stopped, the player follows its channel ahead of the stream
        // Up to 60 s for the whole 15 minutes to reach 100 percent.
        assertTrue(waitFor(60_000) { cache().cacheGroupCacheAhead != null && cache().cacheSummary.cacheAheadPercent == 100 })

        // A copy of the blocks fetched before playback, to tell later downloads apart.
        val fetched = cache().cacheGroupCacheAhead!!.cacheSongblockMap.keys.toSet()
        PlaybackController.startStream()
        runAudioService()
        // "cache-ahead" as the group id shows the player is playing from the buffer.
        assertTrue(waitFor { PlayerManager.readState().let { !it.stopped && it.songBlock.groupSongblockId == "cache-ahead" && it.songBlock.cached } })
        assertTrue(waitFor(30_000) {
            // A block outside the first set proves the buffer kept filling; the matching position
            // shows it follows the player.
            cache().downloadSongblockMap.keys.any { it !in fetched } &&
                cache().cacheGroupCacheAhead?.positionSongBlockId == PlayerManager.readState().songBlock.cacheSongblockId
        })

        act.bufferAhead(steps = 0)
        assertTrue(waitFor { cache().cacheGroupCacheAhead == null })
        PlaybackController.stopStream(true)
    }

    /** Turning buffer-ahead off while the buffer downloads restarts the download for the buffer only. */
    @Test
    fun turnOffBufferAheadRestartsItsDownload() {
        startApp()
        mainActivity().bufferAhead(steps = 1)
        assertTrue(waitFor(30_000) { cache().cacheGroupCacheAhead != null && cache().downloading })
        // A changed trigger proves a new download request was made, not just the old one carrying
        // on.
        val before = CacheDownloadManager.readState().trigger
        CacheManager.turnOffBufferAhead()
        assertTrue(waitFor { CacheDownloadManager.readState().let { it.trigger != before && it.downloadFlag == "download_buffer_only" } })
        // Turning off through the manager also clears the setting.
        assertFalse(cache().cacheSettings.bufferAheadEnabled())
    }

    /** A cast session starting drops the buffer and stops its download. */
    @Test
    fun castSessionStopsBuffer() {
        startApp()
        mainActivity().bufferAhead(steps = 1)
        assertTrue(waitFor(30_000) { cache().cacheGroupCacheAhead != null && cache().downloading })

        CastSessionManager.onSessionStarted(CastSession())
        assertTrue(waitFor { cache().cacheGroupCacheAhead == null && !cache().downloading })
        CastSessionManager.stopPlayback() // the session ends
    }

    /** The offline settings dialog with the buffer-ahead bar at [steps] (15 minutes each). */
    private fun ActRPHD_.bufferAhead(steps: Int) {
        val dlg = show(DlgPromptEditOfflinePrefs.newInstance())
        // Each step is 15 minutes; 0 turns buffer-ahead off.
        dlg.getCustomView().findViewById<SeekBar>(R.id.buffer_ahead_seekbar).progress = steps
        dlg.press(WhichButton.POSITIVE)
    }
}
