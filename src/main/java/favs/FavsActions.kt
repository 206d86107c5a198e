package favs

import android.content.Context
import android.radioparadise.com.core.managers.ChannelManager
import android.view.Menu
import android.view.View
import android.widget.PopupMenu

object FavsActions {
    /**
     * Shows the cutoffs the server counted favourites for ("r<n>" keys) in a menu on [view], each as
     * "<n>+ ( count )"; the chosen cutoff is sent to the server through ChannelManager.
     */
    fun launch(context: Context, view: View) {
        val counts = ChannelManager.currentState().favsCount
        val popup = PopupMenu(context, view)
        // Keys that don't start with "r", or whose rest isn't an integer, are skipped. The cutoff
        // is also the item id, sorted ascending: "r7" with count 12 becomes "7+ ( 12 )".
        counts.keys
            .mapNotNull { key -> if (key.startsWith("r")) key.substring(1).toIntOrNull() else null }
            .sorted()
            .forEach { cutoff -> popup.menu.add(Menu.NONE, cutoff, Menu.NONE, "$cutoff+ ( ${counts["r$cutoff"]} )") }
        popup.setOnMenuItemClickListener { item ->
            ChannelManager.setFavsCutoff(item.itemId)
            // true marks the click as handled.
            true
        }
        popup.show()
    }
}
