/*
 * Converts between JSON objects and ListChanCountFavs values that hold a channel list, a map of
 * counts keyed by string and an integer cutoff. Each field has its own Moshi adapter, built once,
 * with parameterized types for the list and the map. fromJson gathers the three values as their
 * keys appear, in any order, and constructs the result only after the object closes. It throws if
 * any of them is null or absent. toJson always writes channels, favsCount and chan_99_cutoff in
 * that order.
 */
package android.radioparadise.com.core.api.response

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class ListChanCountFavsJsonAdapter(moshi: Moshi) : JsonAdapter<ListChanCountFavs>() {

    /**
     * Index order matters: 0, 1 and 2 in the when below refer to these names in this sequence.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("channels", "favsCount",
            "chan_99_cutoff")

    /**
     * Each list element is read and written by whatever adapter Moshi resolves for
     * ChannelResponse.
     */
    private val channelsAdapter: JsonAdapter<List<ChannelResponse>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, ChannelResponse::class.java),
                    emptySet(), "channels")

    /**
     * The map values are declared nullable, so during reading only the map as a whole is checked
     * for null, not the entries inside it.
     */
    private val favsCountAdapter: JsonAdapter<Map<String, Int?>> =
            moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
                    Integer::class.java), emptySet(), "favsCount")

    /**
     * Int::class.java here is Kotlin's primitive int type, so Moshi looks up its adapter for plain
     * int values.
     */
    private val chanCutoffAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
            emptySet(), "chan_99_cutoff")

    override fun fromJson(reader: JsonReader): ListChanCountFavs {
        reader.beginObject()
        var channels: List<ChannelResponse>? = null
        var favsCount: Map<String, Int?>? = null
        var chan99Cutoff: Int? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    channels = channelsAdapter.fromJson(reader)
                    if (channels == null) {
                        throw Util.unexpectedNull("channels", "channels", reader)
                    }
                }
                1 -> {
                    favsCount = favsCountAdapter.fromJson(reader)
                    if (favsCount == null) {
                        throw Util.unexpectedNull("favsCount", "favsCount",
                                reader)
                    }
                }
                2 -> {
                    chan99Cutoff = chanCutoffAdapter.fromJson(reader)
                    if (chan99Cutoff == null) {
                        throw Util.unexpectedNull("chan_99_cutoff",
                                "chan_99_cutoff", reader)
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
        // For input that contains only channels, the channels check passes and the favsCount check
        // throws, so the error names favsCount.
        return ListChanCountFavs(
                channels = channels ?: throw Util.missingProperty("channels", "channels",
                        reader),
                favsCount = favsCount ?: throw Util.missingProperty("favsCount", "favsCount",
                        reader),
                chan99Cutoff = chan99Cutoff ?: throw Util.missingProperty("chan_99_cutoff",
                        "chan_99_cutoff", reader)
        )
    }

    /**
     * The capacity 39 is 21 for the prefix, 17 for ListChanCountFavs and 1 for the parenthesis.
     */
    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("ListChanCountFavs").append(')')
    }

    override fun toJson(writer: JsonWriter, value: ListChanCountFavs?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("channels")
        channelsAdapter.toJson(writer, value.channels)
        writer.name("favsCount")
        favsCountAdapter.toJson(writer, value.favsCount)
        writer.name("chan_99_cutoff")
        chanCutoffAdapter.toJson(writer, value.chan99Cutoff)
        writer.endObject()
    }
}
