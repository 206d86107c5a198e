package android.radioparadise.com.core.chromecast

import android.radioparadise.com.core.api.response.SyncPlayer
import android.radioparadise.com.core.managers.RpChannel
import org.json.JSONObject

/**
 * JSON messages for the receiver on the app's cast namespace.
 */
object CastMessages {
    fun buildSyncPlayerMessage(syncPlayer: SyncPlayer): String = JSONObject()
        .put("type", "sync_player")
        .put("source", syncPlayer.source)
        .put("player_id", syncPlayer.playerId)
        .put("chan", syncPlayer.chan)
        .toString()

    fun buildChannelMessage(rpChannel: RpChannel): String = JSONObject()
        .put("type", "channel")
        .put("chan", rpChannel.chan)
        .toString()

    fun buildStatusRequestMessage(): String = JSONObject()
        .put("type", "status")
        .toString()
}
