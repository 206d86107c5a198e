package favs

import android.radioparadise.com.core.managers.ChannelState

/** What the favourites dialog shows: the channel state, whose favsCount holds the count per cutoff ("r<n>"). */
data class FavsState(val stats: ChannelState)
