/*
 * Merges three LiveData streams (player state, cast state and track-id updates) into one
 * NowPlayingState that the UI observes, either directly or mapped to DisplayState. Observers are
 * attached with observeForever in init and detached in onCleared. Each player or cast change
 * rebuilds the state through NowPlayingState.create, pairing the new value with the latest value
 * from the other source and the previous state. A track-id update only matters for the song on
 * screen: it triggers loadSongData, which fetches the song data in a coroutine and applies it on
 * the main thread.
 */
package app.nowplaying

import app.download.SongDataCache
import app.viewmodel.BaseViewModel
import playback.CastState
import playback.TrackIdManager
import playback.TrackIdState
import playback.PlaybackManager
import android.radioparadise.com.core.data.UserPrefs
import android.radioparadise.com.core.managers.PlayerManager
import android.radioparadise.com.core.managers.PlayerState
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.util.UUID
import app.util2.RandomPicker
import nowplaying.DisplayState

/**
 * ViewModel holding the now playing state
 */
class NowPlayingViewModel : BaseViewModel<NowPlayingState>(NowPlayingState.initial())
{

    /**
     * Previous cover, used to spot a change from a non-empty cover to an empty one; it starts
     * empty, so an empty first cover keeps the initial backgrounds.
     */
    private var lastCover: String = ""

    //observers...
    private val trackObserver = Observer<TrackIdState>(::onTrackIdChanged)
    private val playerObserver = Observer<PlayerState>(::onPlayerStateChanged)
    private val castObserver = Observer<CastState>(::onCastStateChanged)

    /**
     * Register the observers
     */
    init
    {
        // observeForever has no lifecycle owner, so each observer stays attached until onCleared
        // removes it.
        TrackIdManager.liveData().observeForever(trackObserver)
        PlayerManager.liveData().observeForever(playerObserver)
        PlaybackManager.liveData().observeForever(castObserver)
    }

    private fun onCastStateChanged(castState: CastState)
    {
        Timber.d("CastState: %s", castState.songBlock.positionSongInfo.artist)

        updateState {
            NowPlayingState.create(it.playerState, castState, previousState = currentState)
        }
    }


    /**
     * Called when the track id database has been updated.
     */
    private fun onTrackIdChanged(trackIdState: TrackIdState) {
        // Reload only if the updated track is the one currently shown.
        currentState.let { oldState->

            val currentSongId = oldState.songInfo?.song_id
            // The null checks keep a missing song and a missing track id from counting as a match.
            val currentSongLoaded = oldState.songInfo != null && trackIdState.trackId != null && currentSongId == trackIdState.trackId
            if (currentSongLoaded)
            {
                // just then we reload the song data.
                loadSongData()
            }
        }
    }

    private fun onPlayerStateChanged(playerState: PlayerState) {
        Timber.d("PlayerState: %s", playerState.songBlock.positionSongInfo.artist)

        if (!playerState.stopped)
        {
            if (!UserPrefs.instance.hasStartedPlayback())
            {
                UserPrefs.instance.setStartedPlayback(true)
            }
        }

        // pick a new random background when the cover becomes empty
        var stateRef = currentState

        val currentCover = playerState.songBlock.positionSongInfo.cover

        // For example, "a.jpg" followed by "" picks new backgrounds, while "" followed by "" keeps
        // them.
        if (currentCover == "" && lastCover != "")
        {
            // stateRef is passed as previousState below, so the new random picks carry into the
            // rebuilt state.
            stateRef = currentState.copy(
                randomBGContainer = RandomPicker.randomFirst(),
                randomBGMover = RandomPicker.randomSecond())
        }
        lastCover = currentCover

        updateState {
            NowPlayingState.create(playerState, it.castState, previousState = stateRef)
        }
    }

    /**
     * Re-emits a copy of the current state
     */
    fun getResetState(): NowPlayingState
    {
        return updateState { it.copy() }
    }

    fun displayStates(): LiveData<DisplayState> = state().map { DisplayState(it) }

    fun refreshState() {
        getResetState()
    }

    /**
     * Loads the song data of the current song
     */
    fun loadSongData() {
        val state = currentState

        // state is captured before launching, so the trigger checked later is the one from when
        // loading began.
        viewModelScope.launch {
            val song = state.songInfo
            if (song != null)
            {
                val songData = SongDataCache.getOrCreateSong(song)

                /// main thread..
                withContext(Dispatchers.Main)  {
                    // If the trigger changed while loading, for instance because the song changed,
                    // the fetched data is dropped.
                    if (currentState.trigger == state.trigger) { /// check for correct trigger

                        updateState {
                            it.copy(mediaId = UUID.randomUUID().toString(), songData = songData )
                        }
                    }
                }
            }
        }
    }

    /**
     * Cleanup
     */
    public override fun onCleared() {
        // Mirrors the registrations in init.
        TrackIdManager.liveData().removeObserver(trackObserver)
        PlayerManager.liveData().removeObserver(playerObserver)
        PlaybackManager.liveData().removeObserver(castObserver)
    }
}
