package android.radioparadise.com.core.api.response

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ListChanCountFavs(
    val channels: List<ChannelResponse>,
    val favsCount: Map<String, Int?>,
    val chan99Cutoff: Int
) {
    val favsCutoff: Int get() = chan99Cutoff
}
