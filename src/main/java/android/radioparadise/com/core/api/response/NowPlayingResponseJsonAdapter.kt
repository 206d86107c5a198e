/*
 * Converts between JSON objects and NowPlayingResponse values that have three string fields and a
 * map of SongInfo entries keyed by string. One string adapter serves user_id, player_id and
 * hist_num. The song map uses a parameterized Map adapter, which hands each value to the adapter
 * Moshi resolves for SongInfo. fromJson fills locals as keys arrive and builds the response once
 * the object closes, and toJson writes the four keys in a fixed order. All four keys are required
 * and may not be null.
 */
package android.radioparadise.com.core.api.response

import android.radioparadise.com.core.data.SongInfo
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class NowPlayingResponseJsonAdapter(moshi: Moshi) : JsonAdapter<NowPlayingResponse>() {

    /**
     * Positions 0 to 3 here are the values selectName returns and the values the when branches in
     * fromJson expect.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("user_id", "player_id",
            "hist_num", "song")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "user_id")

    private val songAdapter: JsonAdapter<Map<String, SongInfo>> =
            moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
                    SongInfo::class.java), emptySet(), "song")

    override fun fromJson(reader: JsonReader): NowPlayingResponse {
        reader.beginObject()
        var userId: String? = null
        var playerId: String? = null
        var histNum: String? = null
        var song: Map<String, SongInfo>? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    userId = stringAdapter.fromJson(reader)
                    if (userId == null) {
                        throw Util.unexpectedNull("user_id", "user_id", reader)
                    }
                }
                1 -> {
                    playerId = stringAdapter.fromJson(reader)
                    if (playerId == null) {
                        throw Util.unexpectedNull("player_id", "player_id", reader)
                    }
                }
                2 -> {
                    // hist_num is read through Moshi's string reading, which also accepts a JSON
                    // number and returns its text, so a value of 12 becomes "12".
                    histNum = stringAdapter.fromJson(reader)
                    if (histNum == null) {
                        throw Util.unexpectedNull("hist_num", "hist_num", reader)
                    }
                }
                3 -> {
                    song = songAdapter.fromJson(reader)
                    if (song == null) {
                        throw Util.unexpectedNull("song", "song", reader)
                    }
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Missing keys are reported in parameter order, so an object that contains only song fails
        // on user_id first.
        return NowPlayingResponse(
                userId = userId ?: throw Util.missingProperty("user_id", "user_id", reader),
                playerId = playerId ?: throw Util.missingProperty("player_id", "player_id",
                        reader),
                histNum = histNum ?: throw Util.missingProperty("hist_num", "hist_num", reader),
                song = song ?: throw Util.missingProperty("song", "song", reader)
        )
    }

    /**
     * The capacity 40 is 21 for the prefix, 18 for NowPlayingResponse and 1 for the parenthesis.
     */
    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("NowPlayingResponse")
                .append(')')
    }

    override fun toJson(writer: JsonWriter, value: NowPlayingResponse?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("user_id")

        stringAdapter.toJson(writer, value.userId)

        writer.name("player_id")

        stringAdapter.toJson(writer, value.playerId)

        writer.name("hist_num")

        stringAdapter.toJson(writer, value.histNum)

        writer.name("song")

        // The map is written through the same adapter that read it, so each SongInfo is serialized
        // by the same adapter Moshi resolved for reading.
        songAdapter.toJson(writer, value.song)

        writer.endObject()
    }
}
