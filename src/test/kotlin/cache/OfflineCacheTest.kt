/*
 * Exercises offline blocks against the local ApiServer in three ways. First, a block is added
 * through the dialog, each songblock is downloaded encrypted into the items folder with one of
 * them forced to 404, and the group is played. Second, DownloadService is shown to hold a
 * foreground notification and a wake lock while downloading. Third, a group is deleted through the
 * confirm dialog. Every test waits on CacheManager state and stops downloads before it inspects
 * files on disk. decrypt reads a file back through the player's decrypting data source, so the
 * result can be compared with what the server serves.
 */
package cache

import android.net.Uri
import android.radioparadise.com.R
import android.radioparadise.com.core.managers.PlayerManager
import android.radioparadise.com.core.managers.RpChannel
import android.radioparadise.com.core.service.DownloadService
import android.radioparadise.com.core.workers.CacheManager
import android.radioparadise.com.dialogs.cache.DlgPromptAddOfflineCache
import android.radioparadise.com.dialogs.confirm.DlgConfirmDeleteOfflineBlock
import android.widget.SeekBar
import app.download.PlaybackController
import app.player.EncryptingStreamFactory
import app.util2.CacheDirs
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.exoplayer2.upstream.DataSpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import server.ApiServer
import testing.AccountFixtures.mainActivity
import testing.AppTestRunner
import testing.press
import testing.runAudioService
import testing.show
import testing.startApp
import testing.useNetwork
import testing.waitFor
import java.io.ByteArrayOutputStream
import java.net.URL

@RunWith(AppTestRunner::class)
class OfflineCacheTest {

    @Before fun fresh() = freshCache()
    @After fun quiet() = settle()

    /** Offline block: api/cache gives the blocks, each is fetched encrypted into the items folder (a lost one is a 404 and the rest go on), then the block plays from it. */
    @Test
    fun addOfflineBlock() {
        startApp()
        useNetwork(wifi = true)
        val seen = ApiServer.shared.requests.size
        val dlg = mainActivity().show(DlgPromptAddOfflineCache.create())
        dlg.getCustomView().findViewById<SeekBar>(R.id.seekbar_duration).progress = 0 // 30 minutes
        dlg.press(WhichButton.POSITIVE)

        assertTrue(waitFor { cache().cacheGroupSongblockMap.isNotEmpty() })
        assertTrue(ApiServer.shared.requests.drop(seen).any { it.startsWith("GET /api/cache?") && "&length=30&" in it })
        val group = cache().cacheGroupSongblockMap.values.single()
        // Takes the first three songblocks in the map's iteration order, so the group must hold at
        // least three.
        val (first, lost, third) = group.cacheSongblockMap.values.take(3)
        // The id is the URL's last path segment without ".wav"; for example, ".../b7.wav" gives
        // "b7".
        ApiServer.shared.loseBlock(lost.url.substringAfterLast('/').removeSuffix(".wav")) // before the downloads start (5 s)

        assertTrue(waitFor(30_000) { listOf(first, lost, third).all { it.cacheSongblockId in cache().downloadSongblockMap } })
        val files = cache().downloadSongblockMap
        // fileStatus records each block's HTTP status. The lost block gets 404 and the block after
        // it still gets 200, so one failure does not stop the remaining downloads.
        assertEquals(listOf(200, 404, 200), listOf(first, lost, third).map { files[it.cacheSongblockId]!!.fileStatus })
        assertFalse(CacheDirs.INSTANCE.itemFile(lost.cacheSongblockId, "audio").exists())
        for (block in listOf(first, third)) {
            // A finished block leaves no part file behind, only its item file.
            assertFalse(CacheDirs.INSTANCE.partFile(block.cacheSongblockId, "audio").exists())
            val file = CacheDirs.INSTANCE.itemFile(block.cacheSongblockId, "audio")
            val served = URL(block.url).readBytes()
            // The bytes on disk differ from the bytes served, yet decrypting them gives the served
            // bytes exactly.
            assertFalse(served.contentEquals(file.readBytes()))
            assertArrayEquals(served, decrypt(file))
        }
        stopDownloads()

        PlaybackController.playOfflineBlock(group.cacheGroupSongblockId)
        runAudioService()
        assertTrue(waitFor { PlayerManager.readState().let { !it.stopped && it.songBlock.groupSongblockId == group.cacheGroupSongblockId } })
        // Playback of the group begins at its first block.
        assertEquals(first.cacheSongblockId, PlayerManager.readState().songBlock.cacheSongblockId)
        PlaybackController.stopStream(true)
    }

    /** While blocks download with playback stopped, DownloadService holds the process in the foreground with a wake lock, and ends itself when downloading ends. */
    @Test
    fun downloadServiceKeepsProcessAlive() {
        startApp()
        useNetwork(wifi = true)
        // The block is queued directly, without the dialog.
        CacheManager.enqueueBlock(durationMinutes = 30, rpChannel = RpChannel(chan = 1, name = "Mellow Mix"), group = 0)
        // nextStarted waits up to 5 s for the app to ask for DownloadService and returns that
        // intent, or null if none comes.
        val intent = nextStarted(DownloadService::class.java)
        assertNotNull(intent)
        // Robolectric does not run a requested service on its own, so the test builds the service
        // with that intent and delivers one start command (flags 0, startId 1).
        val controller = Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1)
        val service = controller.get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // The wake lock checked is the most recent one that ShadowPowerManager recorded.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(waitFor(30_000) { cache().downloadSongblockMap.isNotEmpty() })
        // The service is still running while blocks are being downloaded.
        assertFalse(shadowOf(service).isStoppedBySelf)

        stopDownloads()
        // Once downloads stop, the service ends itself through stopSelf.
        assertTrue(waitFor { shadowOf(service).isStoppedBySelf })
        controller.destroy()
    }

    /** Delete block: the group leaves the state and its files the items folder, as do stale entries. */
    @Test
    fun deleteOfflineBlock() {
        startApp()
        useNetwork(wifi = true)
        val (groupId, blockId) = downloadedBlock()
        // The stale directory is created directly in the items folder, and no state entry refers
        // to it.
        val stale = java.io.File(CacheDirs.INSTANCE.itemsDir(), "stale block").apply { mkdirs() } // a name with a space
        mainActivity().show(DlgConfirmDeleteOfflineBlock.newInstance(groupId)).press(WhichButton.POSITIVE)
        // Both the group and its downloaded block must leave the state.
        assertTrue(waitFor { groupId !in cache().cacheGroupSongblockMap && blockId !in cache().downloadSongblockMap })
        assertFalse(CacheDirs.INSTANCE.itemDir(blockId).exists())
        // The stale directory is waited for in its own check, apart from the state update.
        assertTrue(waitFor { !stale.exists() })
    }

    /** An offline group (channel 2) with its first block on disk; downloads stopped. */
    private fun downloadedBlock(): Pair<String, String> {
        CacheManager.enqueueBlock(durationMinutes = 30, rpChannel = RpChannel(chan = 2, name = "Rock Mix"), group = 0)
        assertTrue(waitFor(30_000) { cache().downloadSongblockMap.isNotEmpty() })
        stopDownloads()
        // single() relies on freshCache having left no other group.
        val group = cache().cacheGroupSongblockMap.values.single()
        // Only the first downloaded block is certain to exist before downloads stop.
        val blockId = cache().downloadSongblockMap.keys.first()
        assertTrue(CacheDirs.INSTANCE.itemDir(blockId).exists())
        return group.cacheGroupSongblockId to blockId
    }

    /**
     * Opens the file through the decrypting DataSource and copies it in 8 KiB chunks until read
     * returns a negative value, which marks the end of input. It then closes the source and
     * returns the plain bytes.
     */
    private fun decrypt(file: java.io.File): ByteArray {
        val source = EncryptingStreamFactory.decryptingFactory().createDataSource()
        source.open(DataSpec(Uri.fromFile(file)))
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (true) { val n = source.read(buf, 0, buf.size); if (n < 0) break; out.write(buf, 0, n) }
        source.close()
        return out.toByteArray()
    }
}
