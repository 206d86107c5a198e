/*
 * Reads and writes an ExoState as a JSON object with the fields timestamp, trigger, parentTrigger
 * and songBlock, passing each value to a Moshi adapter obtained once at construction. fromJson
 * records in a bitmask which of the first three fields appeared. When all three came, it calls the
 * primary constructor; otherwise it calls the default-argument constructor through reflection and
 * caches that constructor after the first lookup. songBlock is required on both paths, and an
 * explicit JSON null for any known field throws. toJson writes all four fields in a fixed order
 * and rejects a null value.
 */
package android.radioparadise.com.core.workers

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import android.radioparadise.com.core.data.Songblock

import java.lang.reflect.Constructor

class ExoStateJsonAdapter(
        moshi: Moshi
) : JsonAdapter<ExoState>() {

    private val options: JsonReader.Options = JsonReader.Options.of("timestamp", "trigger", "parentTrigger",
            "songBlock")

    /**
     * Volatile so that a constructor found on one thread is visible to others; a race only repeats
     * the lookup.
     */
    @Volatile
    private var cachedConstructor: Constructor<ExoState>? = null

    private val timestampAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType!!,
            emptySet(), "timestamp")

    /**
     * The same adapter also reads and writes parentTrigger.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "trigger")

    private val songBlockAdapter: JsonAdapter<Songblock> = moshi.adapter(Songblock::class.java,
            emptySet(), "songBlock")

    override fun fromJson(reader: JsonReader): ExoState {
        // Starts at 0L, which is what the reflective path passes when timestamp is absent; its
        // mask bit stays set, so the constructor uses the default instead.
        var timestamp: Long? = 0L
        reader.beginObject()

        // All bits set means every defaulted field is still missing; each branch clears its own
        // bit: bit 0 for timestamp, bit 1 for trigger, bit 2 for parentTrigger.
        var mask = -1
        var trigger: String? = null
        var parentTrigger: String? = null
        var songBlock: Songblock? = null
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Unknown keys are skipped together with their values, so extra fields do not
                    // fail parsing.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    timestamp = this.timestampAdapter.fromJson(reader)
                    if (timestamp == null) {
                        throw Util.unexpectedNull("timestamp", "timestamp",
                                reader)
                    }
                    mask = mask and 0x0001u.inv().toInt()
                }
                1 -> {
                    trigger = this.stringAdapter.fromJson(reader)
                    if (trigger == null) {
                        throw Util.unexpectedNull("trigger", "trigger",
                                reader)
                    }
                    mask = mask and 0x0002u.inv().toInt()
                }
                2 -> {
                    parentTrigger = this.stringAdapter.fromJson(reader)
                    if (parentTrigger == null) {
                        throw Util.unexpectedNull("parentTrigger", "parentTrigger", reader)
                    }
                    mask = mask and 0x0004u.inv().toInt()
                }
                // No mask bit here: songBlock has no default and is checked after the loop
                // instead.
                3 -> {
                    songBlock = this.songBlockAdapter.fromJson(reader)
                    if (songBlock == null) {
                        throw Util.unexpectedNull("songBlock", "songBlock", reader)
                    }
                }
            }
        }
        reader.endObject()
        // Example: with only trigger and songBlock present, mask is -1 with bit 1 cleared, which
        // is -3; that is not ~7 (-8), so the reflective path runs.
        if (mask == 0x0007u.inv().toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            val timestampLong = timestamp!!.toLong()
            val trigger_ = trigger as String
            val parentTrigger_ = parentTrigger as String
            val songBlock_ = songBlock
                    ?: throw Util.missingProperty("songBlock", "songBlock", reader)
            return ExoState(timestampLong, trigger_, parentTrigger_, songBlock_)
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor = this.cachedConstructor
                    ?: ExoState::class.java.getDeclaredConstructor(
                            Long::class.javaPrimitiveType,
                            String::class.java, String::class.java,
                            Songblock::class.java, Int::class.javaPrimitiveType,
                            Util.DEFAULT_CONSTRUCTOR_MARKER)!!.also { this.cachedConstructor = it }
            // The mask tells that constructor which arguments to replace with their defaults; the
            // trailing null fills the marker parameter.
            return localConstructor.newInstance(
                    timestamp, trigger, parentTrigger, songBlock ?: throw Util.missingProperty("songBlock", "songBlock", reader), mask, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: ExoState?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("timestamp")
        this.timestampAdapter.toJson(writer, value_.timestamp)
        writer.name("trigger")
        this.stringAdapter.toJson(writer, value_.trigger)
        writer.name("parentTrigger")
        this.stringAdapter.toJson(writer, value_.parentTrigger)
        writer.name("songBlock")
        this.songBlockAdapter.toJson(writer, value_.songBlock)
        writer.endObject()
    }

    override fun toString(): String = buildString(30) {
        append("GeneratedJsonAdapter(").append("ExoState").append(')')
    }
}
