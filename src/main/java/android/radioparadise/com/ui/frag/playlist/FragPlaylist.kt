/*
 * Inflates the offline screen, wires its toolbar to the activity's navigation controller and its
 * two buttons to dialogs, then rebuilds the list each time CacheManager's live state changes. The
 * tap and long-tap handlers read a local list that the state observer replaces, so a tapped
 * position indexes the same blocks the adapter was built from. Playing and deleting are handed off
 * to PlaybackController and a confirm dialog; the fragment keeps no state of its own beyond its
 * view.
 */
package android.radioparadise.com.ui.frag.playlist

import android.os.Bundle
import android.radioparadise.com.R
import android.radioparadise.com.core.workers.CacheGroupSongblock
import android.radioparadise.com.core.workers.CacheManager
import android.radioparadise.com.dialogs.cache.DlgPromptAddOfflineCache
import android.radioparadise.com.dialogs.cache.DlgPromptEditOfflinePrefs
import android.radioparadise.com.dialogs.confirm.DlgConfirmDeleteOfflineBlock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.NavHost
import androidx.navigation.ui.setupWithNavController
import app.download.PlaybackController

/**
 * The offline cache screen: lists the offline blocks of CacheManager's state. A tap plays a block,
 * a long tap asks to delete it; the buttons add a block and edit the offline settings.
 */
class FragPlaylist : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_playlist, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The hosting activity must implement NavHost, or this cast throws when the view is
        // created.
        view.findViewById<Toolbar>(R.id.toolbar).setupWithNavController((activity as NavHost).navController)
        // All three dialogs go on the activity's fragment manager, each under a fixed tag.
        val fm = requireActivity().supportFragmentManager
        view.findViewById<Button>(R.id.btn_add_offline).setOnClickListener {
            DlgPromptAddOfflineCache.create().show(fm, "promptAddOfflineCache")
        }
        view.findViewById<Button>(R.id.btn_offline_prefs).setOnClickListener {
            DlgPromptEditOfflinePrefs.newInstance().show(fm, "promptEditOfflinePrefs")
        }

        val empty = view.findViewById<TextView>(R.id.txt_playlist_empty)
        val list = view.findViewById<ListView>(R.id.list_offline_blocks)
        // Starts empty and is reassigned by the observer below, so the listeners always see the
        // list the current adapter shows.
        var blocks: List<CacheGroupSongblock> = emptyList()
        list.setOnItemClickListener { _, _, position, _ ->
            PlaybackController.playOfflineBlock(blocks[position].cacheGroupSongblockId)
        }
        list.setOnItemLongClickListener { _, _, position, _ ->
            DlgConfirmDeleteOfflineBlock.newInstance(blocks[position].cacheGroupSongblockId)
                .show(fm, "promptDeleteOfflineBlock")
            // Returning true consumes the long tap, so no ordinary click (and no playback) follows
            // it.
            true
        }
        // Tied to the view's lifecycle, so updates stop when the view is destroyed; every change
        // builds a fresh adapter rather than editing the old one.
        CacheManager.liveState.observe(viewLifecycleOwner) { state ->
            blocks = state.cacheGroupSongblockMap.values.toList()
            list.adapter = ArrayAdapter(
                requireContext(),
                android.R.layout.simple_list_item_1,
                blocks.map { getString(R.string.playlist_block, it.rpChannel.title, it.minutes) }
            )
            // The empty text shows only when the map holds zero blocks; otherwise it is gone and
            // the list fills the space.
            empty.visibility = if (blocks.isEmpty()) View.VISIBLE else View.GONE
        }
    }
}
