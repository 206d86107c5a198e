/*
 * Downloads a one-minute block of channel 0 through the cache while on wifi, then goes offline and
 * plays that block's group, checking what the player hands to the shadowed audio output against
 * the audio the server serves. The stored file must have the same length as the served audio but
 * different first bytes. While playing offline, the server's request log must show no new fetch of
 * the block. The test ends with a forced play right after a stop. tearDown stops playback,
 * unregisters the output listener and removes the downloaded group by id.
 */
package playback

import android.radioparadise.com.core.managers.ChannelManager
import android.radioparadise.com.core.managers.PlayerManager
import android.radioparadise.com.core.workers.CacheManager
import app.download.PlaybackController
import app.util2.CacheDirs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import testing.AppTestRunner
import testing.ScreenFixtures.goOffline
import testing.runAudioService
import testing.startApp
import testing.useNetwork
import testing.waitFor
import java.net.URL

/** A block of an offline group, downloaded (encrypted) by the cache, plays back without the network. */
@RunWith(AppTestRunner::class)
class OfflinePlayTest {
    /**
     * Both are set only once the test reaches them, so tearDown's safe calls skip whatever a
     * failing test never created.
     */
    private var out: AudioOut? = null
    private var groupId: String? = null

    @After
    fun tearDown() {
        stopPlaying()
        out?.close()
        groupId?.let { CacheManager.removeBlock(it) }
    }

    @Test
    fun cachedBlockPlaysOffline() {
        startApp()
        useNetwork(wifi = true)
        out = AudioOut()
        // What the "add offline block" dialog asks for: a minute of channel 0.
        CacheManager.enqueueBlock(durationMinutes = 1, rpChannel = ChannelManager.getChannelById(0), group = 1)
        // Up to 30 s: each group's block is looked up by cacheSongblockId in downloadSongblockMap,
        // and the wait ends once any of them has fileStatus 200.
        assertTrue("a block was downloaded", waitFor(30_000) {
            CacheManager.readState().cacheGroupSongblockMap.values.any { g ->
                g.cacheSongblockMap.values.any { CacheManager.readState().downloadSongblockMap[it.cacheSongblockId]?.fileStatus == 200 }
            }
        })
        val group = CacheManager.readState().cacheGroupSongblockMap.values.first()
        groupId = group.cacheGroupSongblockId
        // The !! makes the test fail here if the group has no playable block.
        val block = CacheManager.findPlayableSongblock(group.cacheGroupSongblockId)!!
        val stored = CacheDirs.INSTANCE.itemFile(block.cacheSongblockId, "audio").readBytes()
        val plain = URL(block.url).readBytes()
        // Equal sizes but different first 4 bytes: the stored copy keeps the length and changes
        // the content. Only those 4 bytes are compared.
        assertEquals(plain.size, stored.size)
        assertFalse("stored encrypted", stored.copyOf(4).contentEquals(plain.copyOf(4)))

        goOffline()
        // Commands closer than half a second are dropped as repeats, so the pause keeps the
        // offline play from being ignored.
        userPause()
        val from = seen()
        // What a tap on the group in the playlist does.
        PlaybackController.playOfflineBlock(group.cacheGroupSongblockId)
        runAudioService()
        // 1024 bytes are needed because the check below searches for the first 1024 bytes heard.
        assertTrue(playUntil { out!!.size() >= 1024 })
        assertEquals(group.cacheGroupSongblockId, PlayerManager.readState().songBlock.groupSongblockId)
        assertFalse("the block was not fetched again", requestsSince(from).contains(audioRequest(block.url)))
        // The first 1024 bytes heard must occur in the plain file at offset 44 or later, so a
        // match at offset 0 fails.
        assertTrue("what was heard is the block's audio", indexOf(plain, out!!.bytes().copyOf(1024)) >= 44)
        // Channel 0's entry in cutoffMap must equal the event of the block now playing.
        assertTrue("the channel's cutoff follows the played block", waitFor { CacheManager.readState().cutoffMap[0] == PlayerManager.readState().songBlock.event })

        // Forced, the request is taken even right after another command.
        PlaybackController.stopStream(true)
        // No userPause comes between the stop and this call, so only force = true lets the play
        // through.
        PlaybackController.playOfflineBlock(group.cacheGroupSongblockId, force = true)
        runAudioService()
        assertTrue(playUntil { !PlayerManager.readState().stopped })
    }

    /**
     * Plain scan for the first offset where every byte of the needle matches. If the needle is
     * longer than the haystack, the range is empty: a 10-byte haystack and a 20-byte needle give
     * 0..-10, so the result is -1.
     */
    private fun indexOf(haystack: ByteArray, needle: ByteArray): Int =
        (0..haystack.size - needle.size).firstOrNull { i -> needle.indices.all { haystack[i + it] == needle[it] } } ?: -1
}
