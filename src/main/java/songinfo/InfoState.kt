package songinfo

import android.radioparadise.com.core.data.SongInfo

/**
 * The song the song-info page shows.
 */
data class InfoState(val songInfo: SongInfo)
