/*
 * Follows the two Now Playing buttons into their screens. The offline button opens the cache
 * screen: a block is added through its dialog and deleted through a long tap and its confirmation,
 * and then the preferences dialog is opened. The left button opens the settings dashboard, and
 * each entry that names a fragment is opened and popped in turn.
 */
package startup

import android.radioparadise.com.R
import android.radioparadise.com.core.workers.CacheManager
import android.radioparadise.com.dialogs.cache.DlgPromptAddOfflineCache
import android.radioparadise.com.dialogs.cache.DlgPromptEditOfflinePrefs
import android.radioparadise.com.dialogs.confirm.DlgConfirmDeleteOfflineBlock
import android.radioparadise.com.dialogs.settings.FragSettingsMain
import android.radioparadise.com.ui.frag.playlist.FragPlaylist
import android.view.View
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import com.afollestad.materialdialogs.WhichButton
import com.cratorsoft.act.ActRPHD_
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testing.AccountFixtures.press
import testing.AppTestRunner
import testing.startApp
import testing.waitFor

/** The Now Playing buttons that lead to the offline cache screen and to the settings. */
@RunWith(AppTestRunner::class)
class NavigationTest {

    private fun launch(): ActRPHD_ {
        startApp()
        return Robolectric.buildActivity(ActRPHD_::class.java).setup().get()
    }

    private fun ActRPHD_.shown(): Fragment? =
        supportFragmentManager.findFragmentById(R.id.nav_host)!!.childFragmentManager.primaryNavigationFragment

    /**
     * Returns null when no fragment is under the tag; the cast fails if the fragment there is not
     * a dialog fragment.
     */
    private fun ActRPHD_.dialog(tag: String) = supportFragmentManager.findFragmentByTag(tag) as DialogFragment?

    @Test
    fun offlineButtonOpensTheCacheScreenWithItsBlocksAndDialogs() {
        val act = launch()
        act.findViewById<View>(R.id.btn_cache).performClick()
        waitFor(300) { false }
        assertEquals(R.id.nav_playlist, act.navController.currentDestination!!.id)
        val screen = act.shown() as FragPlaylist
        val list = screen.requireView().findViewById<ListView>(R.id.list_offline_blocks)
        // Records the block ids before adding, so the new block can be told apart from blocks that
        // earlier tests left.
        val before = CacheManager.readState().cacheGroupSongblockMap.keys

        // Add: the dialog enqueues a block, which the list then shows.
        screen.requireView().findViewById<View>(R.id.btn_add_offline).performClick()
        waitFor(300) { false }
        (act.dialog("promptAddOfflineCache") as DlgPromptAddOfflineCache).press(WhichButton.POSITIVE)
        // The press, from AccountFixtures, clicks the button and runs the looper for 300 ms; the
        // enqueue may take longer, so the map's growth is awaited.
        assertTrue(waitFor { CacheManager.readState().cacheGroupSongblockMap.size > before.size })
        // The added block is the one key that was absent before the press.
        val added = CacheManager.readState().cacheGroupSongblockMap.keys.first { it !in before }
        assertTrue(waitFor { list.adapter.count == CacheManager.readState().cacheGroupSongblockMap.size })

        // Long tap: confirm deleting that block.
        val position = CacheManager.readState().cacheGroupSongblockMap.keys.indexOf(added)
        // Calls the list's long-click listener directly, as a tap on that row would, passing no
        // view and id 0.
        list.onItemLongClickListener.onItemLongClick(list, null, position, 0)
        waitFor(300) { false }
        val delete = act.dialog("promptDeleteOfflineBlock") as DlgConfirmDeleteOfflineBlock
        // The confirmation carries the block id as its cacheGroupSongblockId argument.
        assertEquals(added, delete.requireArguments().getString("cacheGroupSongblockId"))
        delete.press(WhichButton.POSITIVE)
        assertTrue(waitFor { added !in CacheManager.readState().cacheGroupSongblockMap })
        assertTrue(waitFor { list.adapter.count == CacheManager.readState().cacheGroupSongblockMap.size })

        screen.requireView().findViewById<View>(R.id.btn_offline_prefs).performClick()
        waitFor(300) { false }
        assertTrue(act.dialog("promptEditOfflinePrefs") is DlgPromptEditOfflinePrefs)
    }

    @Test
    fun leftButtonOpensTheSettingsAndEachSettingsScreen() {
        val act = launch()
        act.findViewById<View>(R.id.btnLeft).performClick()
        waitFor(300) { false }
        assertEquals(R.id.nav_dashboard, act.navController.currentDestination!!.id)
        val main = act.shown() as FragSettingsMain

        // Takes only the screen's direct children, and of those only entries that name a fragment
        // to open; eight are expected.
        val entries = (0 until main.preferenceScreen.preferenceCount).map { main.preferenceScreen.getPreference(it) }
            .filter { it.fragment != null }
        assertEquals(8, entries.size)
        for (entry: Preference in entries) {
            entry.performClick()
            waitFor(300) { false }
            // The shown destination's class must be the one the entry names, and popping the back
            // stack then returns to the dashboard.
            assertEquals(entry.fragment, act.shown()!!.javaClass.name)
            assertTrue(act.navController.popBackStack())
            waitFor(300) { false }
        }
        assertTrue(act.shown() is FragSettingsMain)
    }
}
