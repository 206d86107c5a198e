/*
 * Converts Songblock objects to and from JSON objects using Moshi. Reading matches each key
 * against a fixed name table, decodes its value with a delegate adapter for that type, and clears
 * one bit in an int mask for each defaulted constructor parameter it fills. After the object
 * closes, the mask decides whether Songblock is built with a plain constructor call or through the
 * reflective default-argument constructor, which is looked up once and kept in a volatile field.
 * Writing emits all twenty-two keys in a fixed order through the same delegates. Unknown keys are
 * skipped, while JSON nulls and absent required keys raise Moshi errors.
 */
package android.radioparadise.com.core.data

import android.radioparadise.com.core.managers.RpChannel
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SongblockJsonAdapter(moshi: Moshi) : JsonAdapter<Songblock>() {
    /**
     * The position of each name in this list is the index selectName returns, so the when branches
     * and mask bits in fromJson depend on this exact order. Inserting or reordering a name would
     * shift every later branch.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("blank",
        "event",
        "type",
        "end_event",
        "length",
        "url",
        "rpChannel",
        "bitrate",
        "cue",
        "expiration",
        "filename",
        "image_base",
        "song",
        "positionMillis",
        "positionSongInfo",
        "cacheSongblockId",
        "groupSongblockId",
        "cached",
        "paused",
        "sched_time_millis",
        "timeout_millis",
        "isWBM")

    /**
     * Delegates are fetched once from the Moshi instance passed in, and the trailing name only
     * labels the lookup. Each delegate serves every field of its type: longAdapter, for example,
     * decodes event, length, cue and all other Long fields, not just event.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
        "blank")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "event")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "type")

    private val rpChannelAdapter: JsonAdapter<RpChannel> = moshi.adapter(RpChannel::class.java,
        emptySet(), "rpChannel")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "bitrate")

    /**
     * A parameterized List<SongInfo> type makes Moshi build a list adapter with a SongInfo element
     * adapter. The single positionSongInfo value uses the separate object adapter below.
     */
    private val songListAdapter: JsonAdapter<List<SongInfo>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, SongInfo::class.java), emptySet(),
            "song")

    private val songInfoAdapter: JsonAdapter<SongInfo> = moshi.adapter(SongInfo::class.java,
        emptySet(), "positionSongInfo")

    /**
     * Holds the reflective constructor used when some defaulted keys are absent. Volatile makes a
     * reference stored by one thread visible to the others; if two threads race, each may look the
     * constructor up and store it.
     */
    @Volatile
    private var constructorRef: Constructor<Songblock>? = null

    /**
     * Reads one JSON object into locals, tracking which defaulted parameters were seen, then picks
     * a construction path from the mask. Keys may come in any order.
     */
    override fun fromJson(reader: JsonReader): Songblock {
        var blank: Boolean? = false
        var event: Long? = 0L
        var type: String? = null
        var end_event: Long? = 0L
        var length: Long? = 0L
        var url: String? = null
        var rpChannel: RpChannel? = null
        var bitrate: Int? = 0
        var cue: Long? = 0L
        var expiration: Long? = 0L
        var filename: String? = null
        var image_base: String? = null
        var song: List<SongInfo>? = null
        var positionMillis: Long? = 0L
        var positionSongInfo: SongInfo? = null
        var cacheSongblockId: String? = null
        var groupSongblockId: String? = null
        var cached: Boolean? = false
        var paused: Boolean? = false
        var sched_time_millis: Long? = 0L
        var timeout_millis: Long? = 0L
        var isWBM: Boolean? = false
        // All 32 bits start set, and a set bit i means parameter i was not read, so Songblock's
        // own default applies. Bits 14 and 15 (positionSongInfo, cacheSongblockId) and bits 22 to
        // 31 are never cleared.
        var mask: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // For an unmatched key, both the name and its value are consumed so the reader
                    // stays aligned on the next key.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null for any key throws instead of falling back to the default. A key
                    // that appears twice keeps its later value, and clearing an already cleared
                    // bit changes nothing.
                    blank = booleanAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("blank", "blank", reader)
                    // 0xfffffffe clears bit 0. Each later branch clears the bit at its constructor
                    // position, e.g. branch 13 clears bit 13 with 0xffffdfff.
                    mask = mask and 0xfffffffe.toInt()
                }
                1 -> {
                    event = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("event",
                        "event", reader)
                    mask = mask and 0xfffffffd.toInt()
                }
                2 -> {
                    type = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("type", "type", reader)
                    mask = mask and 0xfffffffb.toInt()
                }
                3 -> {
                    end_event = longAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("end_event", "end_event", reader)
                    mask = mask and 0xfffffff7.toInt()
                }
                4 -> {
                    length = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("length",
                        "length", reader)
                    mask = mask and 0xffffffef.toInt()
                }
                5 -> {
                    url = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("url",
                        "url", reader)
                    mask = mask and 0xffffffdf.toInt()
                }
                6 -> {
                    rpChannel = rpChannelAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("rpChannel", "rpChannel", reader)
                    mask = mask and 0xffffffbf.toInt()
                }
                7 -> {
                    bitrate = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bitrate",
                        "bitrate", reader)
                    mask = mask and 0xffffff7f.toInt()
                }
                8 -> {
                    cue = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("cue", "cue",
                        reader)
                    mask = mask and 0xfffffeff.toInt()
                }
                9 -> {
                    expiration = longAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("expiration", "expiration", reader)
                    mask = mask and 0xfffffdff.toInt()
                }
                10 -> {
                    filename = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("filename", "filename", reader)
                    mask = mask and 0xfffffbff.toInt()
                }
                11 -> {
                    image_base = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("image_base", "image_base", reader)
                    mask = mask and 0xfffff7ff.toInt()
                }
                12 -> {
                    song = songListAdapter.fromJson(reader) ?: throw Util.unexpectedNull("song",
                        "song", reader)
                    mask = mask and 0xffffefff.toInt()
                }
                13 -> {
                    positionMillis = longAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("positionMillis", "positionMillis", reader)
                    mask = mask and 0xffffdfff.toInt()
                }
                // positionSongInfo and cacheSongblockId have no default, so they leave the mask
                // untouched. Their absence is checked only after the object ends.
                14 -> positionSongInfo = songInfoAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("positionSongInfo", "positionSongInfo", reader)
                15 -> cacheSongblockId = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("cacheSongblockId", "cacheSongblockId", reader)
                16 -> {
                    groupSongblockId = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("groupSongblockId", "groupSongblockId", reader)
                    // 0xfffeffff clears bit 16, because groupSongblockId is the seventeenth
                    // constructor parameter. Bits 14 and 15 stay set from here on.
                    mask = mask and 0xfffeffff.toInt()
                }
                17 -> {
                    cached = booleanAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("cached", "cached", reader)
                    mask = mask and 0xfffdffff.toInt()
                }
                18 -> {
                    paused = booleanAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("paused", "paused", reader)
                    mask = mask and 0xfffbffff.toInt()
                }
                19 -> {
                    sched_time_millis = longAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("sched_time_millis", "sched_time_millis", reader)
                    mask = mask and 0xfff7ffff.toInt()
                }
                20 -> {
                    timeout_millis = longAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("timeout_millis", "timeout_millis", reader)
                    mask = mask and 0xffefffff.toInt()
                }
                21 -> {
                    isWBM = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isWBM",
                        "isWBM", reader)
                    mask = mask and 0xffdfffff.toInt()
                }
            }
        }
        reader.endObject()
        // 0xffc0c000 is the mask with bits 0–13 and 16–21 cleared, which is reached only when all
        // twenty defaulted keys appeared. For example, an object missing only "paused" leaves bit
        // 18 set, giving 0xffc4c000, so the else branch runs.
        if (mask == 0xffc0c000.toInt()) {
// All parameters with defaults were read, we can call the constructor directly
            return Songblock(blank = blank as kotlin.Boolean, event = event as kotlin.Long,
                type = type as kotlin.String, end_event = end_event as kotlin.Long, length =
                length as kotlin.Long, url = url as kotlin.String, rpChannel = rpChannel as
                        android.radioparadise.com.core.managers.RpChannel, bitrate = bitrate as
                        kotlin.Int, cue = cue as kotlin.Long, expiration = expiration as
                        kotlin.Long, filename = filename as kotlin.String, image_base = image_base
                as kotlin.String, song = song as kotlin.collections.List<android.radioparadise.com.core.data.SongInfo>,
                positionMillis = positionMillis as kotlin.Long, positionSongInfo = positionSongInfo ?:
                throw
                Util.missingProperty("positionSongInfo", "positionSongInfo", reader), cacheSongblockId =
                cacheSongblockId ?: throw Util.missingProperty("cacheSongblockId",
                    "cacheSongblockId", reader), groupSongblockId = groupSongblockId as
                        kotlin.String, cached = cached as kotlin.Boolean, paused = paused as
                        kotlin.Boolean, sched_time_millis = sched_time_millis as kotlin.Long,
                timeout_millis = timeout_millis as kotlin.Long, isWBM = isWBM as kotlin.Boolean)
        } else {
            // The parameter list mirrors Songblock's twenty-two properties, followed by the Int
            // mask and the marker parameter that Kotlin adds to default-argument constructors.
            // Classes such as Boolean::class.java resolve to primitive types here, and they must
            // match the constructor's parameters or getDeclaredConstructor throws.
            val localConstructor: Constructor<Songblock> =
                this.constructorRef ?:
                Songblock::class.java.getDeclaredConstructor(Boolean::class.java, Long::class.java,
                    String::class.java, Long::class.java, Long::class.java, String::class.java,
                    RpChannel::class.java, Int::class.java, Long::class.java, Long::class.java,
                    String::class.java, String::class.java, List::class.java, Long::class.java,
                    SongInfo::class.java, String::class.java, String::class.java, Boolean::class.java,
                    Boolean::class.java, Long::class.java, Long::class.java, Boolean::class.java,
                    Int::class.java, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef =
                    it }
            // Kotlin's default-argument constructor uses Songblock's declared default for each
            // parameter whose mask bit is set, and the passed value otherwise. Required properties
            // are still checked, so a missing positionSongInfo fails with missingProperty on
            // either path.
            return localConstructor.newInstance(blank, event, type, end_event, length, url,
                rpChannel, bitrate, cue, expiration, filename, image_base, song,
                positionMillis, positionSongInfo ?: throw
                Util.missingProperty("positionSongInfo", "positionSongInfo", reader),
                cacheSongblockId ?: throw Util.missingProperty("cacheSongblockId",
                    "cacheSongblockId", reader), groupSongblockId, cached, paused, sched_time_millis,
                timeout_millis, isWBM, mask,
// DefaultConstructorMarker
                null)
        }
    }

    /**
     * Writes every property in the same order as the name table, so each key is present. When this
     * output is read back by fromJson, every mask bit is cleared and the direct constructor path
     * is taken.
     */
    override fun toJson(writer: JsonWriter, value_: Songblock?) {
        if (value_ == null) {
            // A null Songblock is rejected rather than written as a JSON null. Callers that need
            // null output wrap this adapter with nullSafe().
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("blank")
        booleanAdapter.toJson(writer, value_.blank)
        writer.name("event")
        longAdapter.toJson(writer, value_.event)
        writer.name("type")
        stringAdapter.toJson(writer, value_.type)
        writer.name("end_event")
        longAdapter.toJson(writer, value_.end_event)
        writer.name("length")
        longAdapter.toJson(writer, value_.length)
        writer.name("url")
        stringAdapter.toJson(writer, value_.url)
        writer.name("rpChannel")
        rpChannelAdapter.toJson(writer, value_.rpChannel)
        writer.name("bitrate")
        intAdapter.toJson(writer, value_.bitrate)
        writer.name("cue")
        longAdapter.toJson(writer, value_.cue)
        writer.name("expiration")
        longAdapter.toJson(writer, value_.expiration)
        writer.name("filename")
        stringAdapter.toJson(writer, value_.filename)
        writer.name("image_base")
        stringAdapter.toJson(writer, value_.image_base)
        writer.name("song")
        songListAdapter.toJson(writer, value_.song)
        writer.name("positionMillis")
        longAdapter.toJson(writer, value_.positionMillis)
        writer.name("positionSongInfo")
        songInfoAdapter.toJson(writer, value_.positionSongInfo)
        writer.name("cacheSongblockId")
        stringAdapter.toJson(writer, value_.cacheSongblockId)
        writer.name("groupSongblockId")
        stringAdapter.toJson(writer, value_.groupSongblockId)
        writer.name("cached")
        booleanAdapter.toJson(writer, value_.cached)
        writer.name("paused")
        booleanAdapter.toJson(writer, value_.paused)
        writer.name("sched_time_millis")
        longAdapter.toJson(writer, value_.sched_time_millis)
        writer.name("timeout_millis")
        longAdapter.toJson(writer, value_.timeout_millis)
        writer.name("isWBM")
        booleanAdapter.toJson(writer, value_.isWBM)
        writer.endObject()
    }

    /**
     * Returns a fixed label naming Songblock. The 31 only sets the builder's initial capacity.
     */
    override fun toString(): String = buildString(31) { append("GeneratedJsonAdapter(").append("Songblock").append(')') }
}
