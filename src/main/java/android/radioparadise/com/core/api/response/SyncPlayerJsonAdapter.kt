/*
 * Converts SyncPlayer between JSON and the Kotlin object with Moshi. fromJson collects source,
 * player_id and chan into locals while skipping unknown keys, then requires all three before
 * calling the constructor. toJson writes the same three keys back using the shared String and int
 * adapters.
 */
package android.radioparadise.com.core.api.response

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class SyncPlayerJsonAdapter(moshi: Moshi) : JsonAdapter<SyncPlayer>() {
    /**
     * The positions 0 to 2 in this list select the when branches in fromJson, so the order here
     * and the branch numbers must change together.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("source", "player_id", "chan")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "source"
    )

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(
        Int::class.javaPrimitiveType!!,
        emptySet(),
        "chan"
    )

    /**
     * Throws on a key that is present with a null value (unexpectedNull) or a key that is absent
     * (missingProperty); it never returns null. When a key repeats, the last value is kept.
     */
    override fun fromJson(reader: JsonReader): SyncPlayer? {
        reader.beginObject()
        var source: String? = null
        var playerId: String? = null
        var chan: Int? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // The key and its entire value are discarded, so extra fields from the server
                    // are tolerated.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    source = stringAdapter.fromJson(reader)
                    if (source == null) {
                        throw Util.unexpectedNull("source", "source", reader)
                    }
                }

                1 -> {
                    playerId = stringAdapter.fromJson(reader)
                    if (playerId == null) {
                        throw Util.unexpectedNull("player_id", "player_id", reader)
                    }
                }

                2 -> {
                    chan = intAdapter.fromJson(reader)
                    if (chan == null) {
                        throw Util.unexpectedNull("chan", "chan", reader)
                    }
                }
            }
        }
        reader.endObject()
        if (source == null) {
            throw Util.missingProperty("source", "source", reader)
        }
        if (playerId == null) {
            throw Util.missingProperty("player_id", "player_id", reader)
        }
        // chan is checked last; when it is non-null, source and playerId are already known to be
        // non-null from the checks above.
        if (chan != null) {
            return SyncPlayer(source, playerId, chan)
        }
        throw Util.missingProperty("chan", "chan", reader)
    }

    /**
     * All three keys are always written; a null SyncPlayer throws instead of producing JSON null.
     */
    override fun toJson(writer: JsonWriter, value: SyncPlayer?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("source")
        stringAdapter.toJson(writer, value.source)
        writer.name("player_id")
        stringAdapter.toJson(writer, value.playerId)
        writer.name("chan")
        intAdapter.toJson(writer, value.chan)
        writer.endObject()
    }

    override fun toString(): String {
        val sb = StringBuilder(32)
        sb.append("GeneratedJsonAdapter(")
        sb.append("SyncPlayer")
        sb.append(')')
        return sb.toString()
    }
}
