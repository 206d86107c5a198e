package android.radioparadise.com.core.managers

import android.radioparadise.com.core.data.SongInfo
import android.radioparadise.com.core.data.Songblock

/**
 * The player: stopped or not, and the songblock it plays or last played. A placeholder state is
 * neither saved nor shown on widgets.
 */
data class PlayerState(
    val stopped: Boolean = true,
    val songBlock: Songblock = Songblock(positionSongInfo = SongInfo(), cacheSongblockId = ""),
    val placeHolder: Boolean = false
) {
    companion object {
        fun defaultState(): PlayerState = PlayerState(placeHolder = true)

        /** A stopped state that follows the given channel ahead of the stream. */
        fun fromChannel(rpChannel: RpChannel): PlayerState = PlayerState(
            songBlock = Songblock(rpChannel = rpChannel, positionSongInfo = SongInfo(), cacheSongblockId = "blank",
                groupSongblockId = "cache-ahead")
        )
    }
}
