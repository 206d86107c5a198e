package android.radioparadise.com.core.api.response

import android.radioparadise.com.core.managers.RpChannel
import app.player.PlayerIds
import com.squareup.moshi.JsonClass

/** A player to follow: where it plays from, its id and its channel. */
@JsonClass(generateAdapter = true)
data class SyncPlayer(
    val source: String,
    val playerId: String,
    val chan: Int
) {
    fun sourceName(): String = source

    companion object {
        /** This player, following the given channel. */
        fun fromChannel(rpChannel: RpChannel): SyncPlayer =
            SyncPlayer(source = "channel", playerId = PlayerIds.instance.playerId(), chan = rpChannel.chan)
    }
}
