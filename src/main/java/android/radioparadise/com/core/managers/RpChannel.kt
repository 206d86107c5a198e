package android.radioparadise.com.core.managers

import android.radioparadise.com.core.api.DataClassJsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi

/** A channel: its number, title and stream name. */
@JsonClass(generateAdapter = true)
data class RpChannel(
    val chan: Int = 0,
    val title: String = "",
    val stream_name: String = ""
) {
    constructor(chan: Int, name: String) : this(chan, name, "")

    companion object {
        val rp_mix = RpChannel(0, "Main Mix", "mix")

        fun createDefault(): RpChannel = rp_mix
    }
}

class RpChannelJsonAdapter(moshi: Moshi) : DataClassJsonAdapter<RpChannel>(moshi, RpChannel::class)
