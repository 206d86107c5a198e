/*
 * Builds the history list for HistoryViewState from one of two sources: the now-playing API for
 * the current channel, or HistoryStore's offline list. Both sources load pages of 20. Every
 * request captures the state's trigger, and its result is dropped if the trigger changed in the
 * meantime, while each successful load sets a fresh trigger. refreshHistory loads the first page
 * and loadMore the next one. A failed first online fetch falls back to the offline list.
 */
package app.history

import android.radioparadise.com.core.api.response.NowPlayingResponse
import android.radioparadise.com.core.arch.Asink
import android.radioparadise.com.core.managers.PlayerManager
import android.radioparadise.com.ui.frag.history.HistoryData
import app.api.ApiClient
import app.download.NetworkStateHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import network.ApiResult
import network.awaitResult
import store.HistoryStore
import app.viewmodel.BaseViewModel
import java.util.LinkedList
import java.util.UUID

class HistoryViewModel : BaseViewModel<HistoryViewState>(HistoryViewState.empty()){

    /**
     * Reads songs under the string keys "0", "1" and onward in order, stopping at the first
     * missing key; for example keys "0", "1" and "3" give two entries. Each cover becomes a full
     * URL by prefixing the image host.
     */
    fun toHistoryList(nowPlayingResponse: NowPlayingResponse) : LinkedList<HistoryData> {
        val newHistory = LinkedList<HistoryData>()
        var index = 0
        while (nowPlayingResponse.songs.containsKey(index.toString())) {
            val songInfo = nowPlayingResponse.songs.get(index.toString())

            val historyEntry = HistoryData(
                songInfo!!.song_id,
                songInfo.title,
                songInfo.artist,
                songInfo.album,
                songInfo.year,
                "https://img.covers.example/" + songInfo.cover,
                songInfo.user_rating
            )
            newHistory.add(historyEntry)
            index++
        }
        return newHistory
    }

    /**
     * refresh = true skips the network and rebuilds from the offline store, which is also how a
     * failed first fetch falls back.
     */
    fun refreshHistory(refresh : Boolean = false) {
        // Captured before posting, so a state change between this call and the posted block
        // cancels the load.
        val currentViewState = currentState()
        post {
            val state = currentState()

            if (currentViewState.trigger != state.trigger){
                return@post//discard if the state changed in the meantime
            }

            if(NetworkStateHolder.isConnected() && !refresh){
                fetchNowPlaying(0, currentViewState)
            } else {
                buildOfflineHistory(0)
            }
        }
    }

    /**
     * limit is the number of entries already shown, and the list is rebuilt from the start with up
     * to limit + 20 entries rather than appended to. For example limit 20 with 45 stored entries
     * gives 40 entries and hasMore true, while exactly 20 stored entries with limit 0 never push
     * idex past 20, so hasMore stays false.
     */
    private fun buildOfflineHistory(limit : Int) {
        val historyState = HistoryStore.state()

        val linkedList = LinkedList<HistoryData>()

        var idex = 0
        var hasMore = false
        for (data in historyState.offlineHistoryList) {
            idex++
            if(idex > limit + 20){
                hasMore = true
                break
            }
            linkedList.addLast(data)
        }


        updateState{
            it.copy(
                timestamp = System.currentTimeMillis(),
                trigger = UUID.randomUUID().toString(),
                asynk = Asink.Done<Unit>(),
                historyList = linkedList,
                hasMore = hasMore,
                offline = true
            )

        }
    }

    private fun fetchNowPlaying(limit: Int, viewState : HistoryViewState) {
            // The channel is read before the work moves to the IO dispatcher.
            val playerState = PlayerManager.state()
            val chan = playerState.songBlock.rpChannel.chan

        GlobalScope.launch(Dispatchers.IO) {
            val call = ApiClient.instance.api.nowPlayingList(limit, chan)
            val result = awaitResult(call)
                // Handling is posted back, so the trigger check and state changes go through post
                // like every other update here.
                post {

                    //discard if the trigger changed in the meantime
                    val currentViewState = currentState()
                    if (viewState.trigger != currentViewState.trigger) {
                        return@post
                    }

                if (result is ApiResult.Success) {

                    val list = toHistoryList(result.data)


                    // limit 0 replaces the list; any other limit is the offset of the next page,
                    // which is appended to the current list.
                    if(limit == 0) {
                        // A full page of 20 means more may follow, and a shorter page ends paging.
                        val hasMore = list.size == 20

                        setState(HistoryViewState(
                            timestamp = System.currentTimeMillis(),
                            trigger = UUID.randomUUID().toString(),
                            asynk = Asink.Done<Unit>(),
                            historyList = list,
                            hasMore = hasMore,
                            offline = false
                        ))
                    } else {
                        val combinedList = currentViewState.historyList.toMutableList()
                        combinedList.addAll(list)
                        val mergedList = LinkedList(combinedList)


                        val hasMore = list.size == 20

                        setState(HistoryViewState(
                            timestamp = System.currentTimeMillis(),
                            trigger = UUID.randomUUID().toString(),
                            asynk = Asink.Done<Unit>(),
                            historyList = mergedList,
                            hasMore = hasMore,
                            offline = false
                        ))

                    }
                }  else {
                    // A failed first page falls back to the offline list, while a failed later
                    // page keeps what is shown and stops paging, with the trigger left unchanged.
                    if(limit == 0){
                        refreshHistory(true)
                    } else {
                        updateState{
                            it.copy(hasMore = false)
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the state the adapter held; its list size is the offset of the next page, and the
     * request is ignored if that state is outdated.
     */
    fun loadMore(historyViewState: HistoryViewState) {
        post {
            //discard if the trigger changed in the meantime
            val currentViewState = currentState()
            if (historyViewState.trigger != currentViewState.trigger) {
                return@post
            }

            if(currentViewState.offline) {
                buildOfflineHistory(historyViewState.historyList.size)
            } else {
                fetchNowPlaying(historyViewState.historyList.size, historyViewState)
            }
        }



    }
}
