/*
 * Checks FragSettingsCache against the offline cache in CacheManager. On a cellular network, this
 * page's data usage, separate from the stream's, gates whether enqueued blocks download. Clear
 * cache removes groups and their files. The storage location moves the CacheDirs root under
 * UserPrefs.storagePath. Downloads run in the background, so the tests poll
 * CacheManager.readState() with waits of up to 20 s.
 */
package settings

import android.radioparadise.com.core.data.UserPrefs
import android.radioparadise.com.core.managers.ChannelManager
import android.radioparadise.com.core.workers.CacheManager
import android.radioparadise.com.dialogs.settings.FragSettingsCache
import androidx.preference.ListPreference
import androidx.preference.Preference
import app.download.NetworkStateHolder
import app.util2.CacheDirs
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.list.getRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import testing.AppTestRunner
import testing.press
import testing.startApp
import testing.useNetwork
import testing.waitFor
import java.io.File

@RunWith(AppTestRunner::class)
class CacheSettingsTest {

    @After
    fun settleBackground() = settle()

    /** On a metered network the cache page's data usage, not the stream's, decides whether a new offline group downloads. */
    @Test
    fun dataUsageReachesOfflineDownloads() {
        startApp()
        waitFor { ChannelManager.getChannelList().isNotEmpty() }
        useNetwork(wifi = false)
        // With the stream's data usage allowing cellular, a block left undownloaded can only be
        // due to the cache page's setting.
        assertTrue(NetworkStateHolder.isDataAllowed()) // the stream's data usage: WIFI + Cell
        val usage = (startMain().openPage("pref_cache_screen") as FragSettingsCache).findPreference<ListPreference>("pref_data_usage")!!
        usage.choose("0")
        // Flattens every group's song block ids into one list, so a diff of before and after
        // isolates the blocks this enqueue adds.
        fun blocks() = CacheManager.readState().cacheGroupSongblockMap.values.flatMap { it.cacheSongblockMap.keys }
        val before = blocks()
        CacheManager.enqueueBlock(30, ChannelManager.getChannelById(1), 0)
        assertTrue(waitFor { (blocks() - before).isNotEmpty() })
        val added = blocks() - before
        // A download pass must start and then finish. Afterwards none of the new blocks may be in
        // downloadSongblockMap, which shows the pass left them out.
        assertTrue(waitFor { CacheManager.readState().downloading })
        assertTrue(waitFor(20_000) { !CacheManager.readState().downloading })
        assertTrue(CacheManager.readState().downloadSongblockMap.keys.none { it in added })

        usage.choose("1")
        // After the switch to "1", a later pass must fetch them; a fileStatus of 200 (HTTP OK) is
        // what the test counts as downloaded.
        assertTrue(waitFor(20_000) { CacheManager.readState().downloadSongblockMap.values.any { it.cacheSongblockId in added && it.fileStatus == 200 } })
    }

    /** The choice stays chosen (it used to snap back to the stored buffer setting), also when the page opens again. */
    @Test
    fun dataUsageChoiceStaysChosen() {
        startApp()
        val act = startMain()
        val usage = (act.openPage("pref_cache_screen") as FragSettingsCache).findPreference<ListPreference>("pref_data_usage")!!
        usage.choose("1")
        assertEquals("1", usage.value)
        assertEquals("WIFI + Cell", usage.summary)

        act.onBackPressedDispatcher.onBackPressed()
        // A short pause lets the back navigation finish before the page is opened again and reads
        // its stored value.
        waitFor(300) { false }
        val again = (act.openPage("pref_cache_screen") as FragSettingsCache).findPreference<ListPreference>("pref_data_usage")!!
        assertEquals("1", again.value)
        assertEquals("WIFI + Cell", again.summary)
    }

    /** Clear cache, once confirmed, drops the offline blocks and deletes their files. */
    @Test
    fun clearCacheDeletesCachedBlocks() {
        startApp()
        useNetwork(wifi = true)
        waitFor { ChannelManager.getChannelList().isNotEmpty() }
        CacheManager.enqueueBlock(30, ChannelManager.getChannelById(1), 0)
        assertTrue(waitFor(20_000) { CacheManager.readState().downloadSongblockMap.values.any { it.fileStatus == 200 } })
        // single requires exactly one group key starting with "001_00" after this enqueue.
        val group = CacheManager.readState().cacheGroupSongblockMap.keys.single { it.startsWith("001_00") }
        // The file list is taken before clearing, so the deletion can be checked by path
        // afterwards.
        val files = CacheDirs.INSTANCE.itemsDir().walk().filter { it.isFile }.toList()

        val page = startMain().openPage("pref_cache_screen") as FragSettingsCache
        page.findPreference<Preference>("pref_clear_cache")!!.performClick()
        dialogOf(page.parentFragmentManager, "prompt_clear_cache").press(WhichButton.POSITIVE)
        assertTrue(waitFor(20_000) { group !in CacheManager.readState().cacheGroupSongblockMap })
        assertTrue(waitFor(20_000) { files.none { it.exists() } })
    }

    /** Picking another storage location moves the cache root there. */
    @Test
    fun storageLocationMovesCacheRoot() {
        startApp()
        val page = startMain().openPage("pref_cache_screen") as FragSettingsCache
        val before = CacheDirs.INSTANCE.rootPath()
        page.findPreference<Preference>("pref_storage_location")!!.performClick()
        val list = dialogOf(page.parentFragmentManager, "prompt_storage_location").getRecyclerView()
        // The dialog's list has no size until it is measured and laid out; without this no view
        // holder exists for position 0.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor(300) { false }

        // The root is "rpcache" under the chosen path, and the first entry is expected to be the
        // app's filesDir.
        assertEquals(File(UserPrefs.storagePath, "rpcache").path, CacheDirs.INSTANCE.rootPath())
        assertEquals(page.requireContext().filesDir.absolutePath, UserPrefs.storagePath)
        assertNotEquals(before, CacheDirs.INSTANCE.rootPath())
    }
}
