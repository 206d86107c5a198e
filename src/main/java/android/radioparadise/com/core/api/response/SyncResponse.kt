package android.radioparadise.com.core.api.response

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SyncResponse(
    val syncId: String,
    val syncName: String,
    val player: List<SyncPlayer>,
    val numPlayers: Int?
)
