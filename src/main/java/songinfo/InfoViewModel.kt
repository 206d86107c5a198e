package songinfo

import android.radioparadise.com.core.data.SongInfo
import android.radioparadise.com.core.managers.PlayerManager
import android.radioparadise.com.core.managers.PlayerState
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * The song shown by the song-info screen: the playing song until loadSong picks another one.
 */
class InfoViewModel : ViewModel() {
    /**
     * Starts on the song playing when the model is created. Later track changes do not move it.
     */
    private val live = MutableLiveData(InfoState(playerState().songBlock.positionSongInfo))

    val state: LiveData<InfoState> get() = live

    /** Takes the song from the playing block when it is there, else knows only its id. */
    fun loadSong(songId: String) {
        // Searches only the block playing now. Any other song gets just its id, with the other
        // fields left at their defaults.
        val songInfo = playerState().songBlock.song.firstOrNull { it.song_id == songId }
            ?: SongInfo(song_id = songId)
        live.value = InfoState(songInfo)
    }

    private fun playerState(): PlayerState = PlayerManager.currentState()
}
