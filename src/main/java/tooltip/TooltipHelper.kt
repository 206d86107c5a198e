/*
 * Builds a PopupMenu with one item per channel, using the list index as both item id and order.
 * The click handler maps the id back to that index to find the channel and asks PlaybackController
 * to switch to it.
 */
package tooltip

import android.content.Context
import android.radioparadise.com.core.managers.ChannelManager
import android.view.View
import androidx.appcompat.widget.PopupMenu
import app.download.PlaybackController

/**
 * The music button's popup: lists the channels and switches playback to the one picked.
 */
object TooltipHelper {
    fun show(context: Context, anchor: View) {
        val channels = ChannelManager.getChannelList()
        val popup = PopupMenu(context, anchor)
        channels.forEachIndexed { index, channel -> popup.menu.add(0, index, index, channel.name) }
        popup.setOnMenuItemClickListener { item ->
            val channel = channels[item.itemId]
            // Looks the channel up again by its numeric id; an id that does not parse as an Int
            // makes toInt throw.
            PlaybackController.changeChannel(ChannelManager.getChannelById(channel.id.toInt()))
            // Returning true marks the click as handled.
            true
        }
        popup.show()
    }
}
