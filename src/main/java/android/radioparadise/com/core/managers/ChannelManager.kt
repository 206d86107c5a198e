/*
 * Holds the channel list and favorites counts in a ChannelState store and saves it with Paper
 * under "channelState". fetchFavorites blocks on the channel request and rebuilds channelMap. A
 * failed request only sets hasErrored, so the old channels stay. Lookups, the spinner list and the
 * cutoff calculation all read the current state. setFavsCutoff and refreshFavorites run their work
 * on Dispatchers.IO.
 */
package android.radioparadise.com.core.managers

import app.api.ApiClient
import io.paperdb.Paper
import io.sentry.Sentry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import network.ApiResult
import network.awaitResult
import spinner.SpinnerData
import store.StateStore
import timber.log.Timber
import java.util.TreeMap

object ChannelManager: StateStore<ChannelState>(ChannelState.createDefault()) {

    val instance get() = this

    fun getChannelById(chan: Int): RpChannel {

        val channel = currentState().channelMap[chan]
        return channel ?: RpChannel.createDefault()
    }

    fun findChannel(search:String): RpChannel {
        val state = currentState()
        for(chan in state.channelMap.values) {
            Timber.d("auto get: ${chan.chan}")
            // The match is case-insensitive and is true when the search text contains a channel's
            // stream_name. The first such channel in map order wins.
            if (search.contains(chan.stream_name, true)) {
                return chan
            }
        }

        for(chan in  state.channelMap.values) {
            if (chan.stream_name == "favorites") {
                if (search.contains("favorites", true)) {
                    return chan
                }
            }
        }

        return RpChannel.createDefault()
    }
    fun findChannelById(id: Int): RpChannel? {

        return currentState().channelMap[id]

    }
    fun fetchFavorites(user_id: String) {
        when(val r = runBlocking(
            Dispatchers.IO) {
            awaitResult(ApiClient.api.listChanFavsCount(user_id)) })
        {
            is ApiResult.Success -> r.data?.let {
                // A TreeMap keeps channels sorted by number, so lookups and getChannelList walk
                // them in ascending order.
                val map = TreeMap<Int, RpChannel>()
                for (channel in it.channels) {
                    val ch = RpChannel(channel.chan.toInt(), channel.title, channel.stream_name)
                    map[ch.chan] = ch
                }

                // The channel map, favsCount and favsCutoff are replaced together, and any earlier
                // error flag is cleared.
                updateState { s -> s.copy(channelMap = map, favsCount =  it.favsCount, favsCutoff =it.favsCutoff, hasErrored = false) }
                saveState()
            }
            else -> updateState { s -> s.copy(hasErrored = true) }
        }
    }

    fun computeFavsCutoff(): String {
        try {
        val state = currentState()
        // Counts are keyed by "r" plus the cutoff. If the current cutoff has at least 100 entries
        // it is kept. Otherwise the code scans down from the cutoff to 5, then 5 to 10. For
        // example, with cutoff 8, r8=40 and r7=150, it returns "7". If nothing qualifies, it
        // returns "5".
        val currCount = state.favsCount["r${state.favsCutoff}"]
        if (currCount != null && currCount >= 100)
            return state.favsCutoff.toString()

        for (i in state.favsCutoff downTo 5) {
            val count = state.favsCount["r$i"]
            if (count != null && count >= 100) {
                return "$i"
            }
        }

        for (i in 5..10) {
            val count = state.favsCount["r$i"]
            if (count != null && count >= 100) {
                return "$i"
            }
        }
        } catch(e: Exception) {
           Sentry.captureException(e);
        }

        return "5"
    }

    fun setFavsCutoff(cutoff:Int) {
        launch(Dispatchers.IO) {

            // The request runs synchronously on IO. Only a 200 response changes and saves the
            // local cutoff; any other code is ignored.
            when(ApiClient.api.updateChan99Cutoff(cutoff).execute().code()) {
                200 -> {
                    updateState { s -> s.copy(favsCutoff = cutoff) }
                    saveState()
                }
                else -> {}
            }
        }
    }

    fun refreshFavorites(user_id: String = "0") {
        launch(Dispatchers.IO) {
            fetchFavorites(user_id)
        }
    }

    fun getChannelList(): ArrayList<SpinnerData> {
        val list = ArrayList<SpinnerData>()
        for(entry in  currentState().channelMap.entries) {
            // Each spinner entry uses the channel number as its id text and the channel title as
            // its label.
            list.add(SpinnerData(entry.value.chan.toString(), entry.value.title))

        }
        return list
    }

    fun saveState() {
        Paper.book().write("channelState",  currentState())
    }

    fun loadState() {

        val state = try {
            // A missing or unreadable record falls back to the default state.
            Paper.book().read("channelState", ChannelState.createDefault())
        } catch (e: Exception) {
            ChannelState.createDefault()
        }

        setState(state!!)
    }
}
