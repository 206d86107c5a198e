/*
 * Converts CastSongBlock objects to and from JSON with Moshi, one key per constructor parameter.
 * CastSessionManager.syncCurrentSong asks Moshi for a CastSongBlock adapter to read the receiver's
 * media custom data. fromJson matches keys against a fixed options table and stores each value in
 * a local variable. It clears one bit of an int mask for each key it reads. Then it either calls
 * the full constructor or uses the Kotlin defaults constructor, which fills in whatever was
 * missing. The delegate adapters are resolved once, in init, from the Moshi instance passed in,
 * and each is reused for every field of its type.
 */
package android.radioparadise.com.core.chromecast

import android.radioparadise.com.core.managers.RpChannel
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("unused")
class CastSongBlockJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<CastSongBlock>() {
    /**
     * The order of these names fixes the index selectName returns and the mask bit each branch
     * clears. Reordering or inserting a name shifts both, so the when branches, the mask constants
     * and the final 0xfffff000 check must move together.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "blank",
            "event",
            "type",
            "end_event",
            "length",
            "url",
            "channel",
            "filename",
            "image_base",
            "song",
            "bitrateInt",
            "currentSong",
        )

    private val booleanAdapter: JsonAdapter<Boolean>

    private val longAdapter: JsonAdapter<Long>

    /**
     * Shared by four fields: type, length, url and image_base. longAdapter is likewise shared by
     * event and end_event.
     */
    private val stringAdapter: JsonAdapter<String>

    private val channelAdapter: JsonAdapter<RpChannel>

    private val filenameAdapter: JsonAdapter<Map<String, String>>

    private val songAdapter: JsonAdapter<List<CastSongInfo>>

    private val intAdapter: JsonAdapter<Int>

    private val currentSongAdapter: JsonAdapter<CastSongInfo>

    /**
     * Holds the defaults constructor after the first reflective lookup, so later partial objects
     * skip getDeclaredConstructor. If two threads race, both look it up and the later write wins.
     */
    @Volatile
    private var constructorCache: Constructor<CastSongBlock>? = null

    override fun toString(): String = "GeneratedJsonAdapter(CastSongBlock)"

    override fun toJson(
        writer: JsonWriter,
        value_: CastSongBlock?,
    ) {

        // A null block is refused outright instead of being written as JSON null; callers that
        // need null must use nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        // Writes all twelve keys under the same names fromJson reads, each through the delegate
        // adapter for that property's type.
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
        stringAdapter.toJson(writer, value_.length)
        writer.name("url")
        stringAdapter.toJson(writer, value_.url)
        writer.name("channel")
        channelAdapter.toJson(writer, value_.channel)
        writer.name("filename")
        filenameAdapter.toJson(writer, value_.filename)
        writer.name("image_base")
        stringAdapter.toJson(writer, value_.image_base)
        writer.name("song")
        songAdapter.toJson(writer, value_.song)
        writer.name("bitrateInt")
        intAdapter.toJson(writer, value_.bitrateInt)
        writer.name("currentSong")
        currentSongAdapter.toJson(writer, value_.currentSong)
        writer.endObject()
    }

    override fun fromJson(reader: JsonReader): CastSongBlock {

        // These starting values only matter when the key is present. When a key is missing, its
        // mask bit stays set and the defaults constructor takes the declared default instead of
        // this placeholder.
        var blank_ = false
        var event_: Long? = 0L
        var type_: String? = null
        var end_event_: Long? = 0L
        var length_: String? = null
        var url_: String? = null
        var channel_: RpChannel? = null
        var filename_: Map<String, String>? = null
        var image_base_: String? = null
        var song_: List<CastSongInfo>? = null
        var bitrateInt_: Int? = 0
        var currentSong_: CastSongInfo? = null
        // Starts with all 32 bits set; bit i still set means the parameter at options index i was
        // never read.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // Returns the index of the matched name in options, or -1 for a key not listed there.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are dropped together with their value, so extra fields from the
                    // receiver don't fail the parse.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    // A key that is present but holds JSON null throws Moshi's JsonDataException
                    // rather than falling back to the default; only absent keys get defaults.
                    blank_ =
                        booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "blank",
                            "blank",
                            reader,
                        )

                    // Clears bit 0: -1 and 0xfffffffe leaves every bit set except the lowest,
                    // marking blank as read.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }

                1 -> {
                    event_ =
                        longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "event",
                            "event",
                            reader,
                        )

                    mask0 = mask0 and 0xfffffffd.toInt()
                }

                2 -> {
                    type_ =
                        stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "type",
                            "type",
                            reader,
                        )

                    mask0 = mask0 and 0xfffffffb.toInt()
                }

                3 -> {
                    end_event_ =
                        longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "end_event",
                            "end_event",
                            reader,
                        )

                    mask0 = mask0 and 0xfffffff7.toInt()
                }

                4 -> {
                    length_ =
                        stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "length",
                            "length",
                            reader,
                        )

                    mask0 = mask0 and 0xffffffef.toInt()
                }

                5 -> {
                    url_ =
                        stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "url",
                            "url",
                            reader,
                        )

                    mask0 = mask0 and 0xffffffdf.toInt()
                }

                6 -> {
                    channel_ =
                        channelAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "channel",
                            "channel",
                            reader,
                        )

                    mask0 = mask0 and 0xffffffbf.toInt()
                }

                7 -> {
                    filename_ =
                        filenameAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "filename",
                            "filename",
                            reader,
                        )

                    mask0 = mask0 and 0xffffff7f.toInt()
                }

                8 -> {
                    image_base_ =
                        stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "image_base",
                            "image_base",
                            reader,
                        )

                    mask0 = mask0 and 0xfffffeff.toInt()
                }

                9 -> {
                    song_ =
                        songAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "song",
                            "song",
                            reader,
                        )

                    mask0 = mask0 and 0xfffffdff.toInt()
                }

                10 -> {
                    bitrateInt_ =
                        intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "bitrateInt",
                            "bitrateInt",
                            reader,
                        )

                    // bitrateInt is index 10, so this clears bit 10 (value 0x400).
                    mask0 = mask0 and 0xfffffbff.toInt()
                }

                11 -> {
                    currentSong_ =
                        currentSongAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "currentSong",
                            "currentSong",
                            reader,
                        )

                    mask0 = mask0 and 0xfffff7ff.toInt()
                }
            }
        }
        // Consumes the closing brace; a block that is not a JSON object has already failed at
        // beginObject.
        reader.endObject()
        // The value 0xfffff000 has bits 0 to 11 all clear, which only happens when all twelve keys
        // were read. For example, a block lacking only "url" leaves bit 5 set, so mask0 is
        // 0xfffff020 and the else branch runs.
        if (mask0 == 0xfffff000.toInt()) {
            // All parameters with defaults are assigned, invoke the constructor directly
            return CastSongBlock(blank_, event_!!, type_!!, end_event_!!, length_!!, url_!!,
                channel_!!, filename_!!, image_base_!!, song_!!, bitrateInt_!!, currentSong_!!)
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<CastSongBlock> = this.constructorCache ?: CastSongBlock::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType, Long::class.javaPrimitiveType, String::class.java, Long::class.javaPrimitiveType, String::class.java, String::class.java, RpChannel::class.java, Map::class.java, String::class.java, List::class.java, Int::class.javaPrimitiveType, CastSongInfo::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorCache = it }
            // mask0 is passed as the extra int argument and null as the marker. The constructor
            // substitutes defaults for parameters whose bits are still set, so the placeholder 0L,
            // 0 and null values are not kept for those.
            return localConstructor.newInstance(
                blank_, event_, type_, end_event_, length_, url_, channel_, filename_, image_base_, song_, bitrateInt_, currentSong_, mask0, null
            )
        }
    }

    /**
     * Each delegate is looked up once per adapter instance. How RpChannel, CastSongInfo, the map
     * and the list are read depends on what the supplied Moshi can handle.
     */
    init {
        booleanAdapter =
            moshi.adapter<Boolean>(
                Boolean::class.javaPrimitiveType,
                emptySet(),
                "blank",
            )
        longAdapter =
            moshi.adapter<Long>(
                Long::class.javaPrimitiveType,
                emptySet(),
                "event",
            )
        stringAdapter =
            moshi.adapter<String>(
                String::class.java,
                emptySet(),
                "type",
            )
        channelAdapter =
            moshi.adapter<RpChannel>(
                RpChannel::class.java,
                emptySet(),
                "channel",
            )
        // Reads filename as a JSON object whose keys and values are both strings.
        filenameAdapter =
            moshi.adapter(
                Types.newParameterizedType(
                    Map::class.java,
                    String::class.java,
                    String::class.java,
                ),
                emptySet(),
                "filename",
            )
        // Reads song as a JSON array in which each element is parsed by Moshi's adapter for
        // CastSongInfo.
        songAdapter =
            moshi.adapter(
                Types.newParameterizedType(
                    List::class.java,
                    CastSongInfo::class.java,
                ),
                emptySet(),
                "song",
            )
        intAdapter =
            moshi.adapter<Int>(
                Int::class.javaPrimitiveType,
                emptySet(),
                "bitrateInt",
            )
        currentSongAdapter =
            moshi.adapter<CastSongInfo>(
                CastSongInfo::class.java,
                emptySet(),
                "currentSong",
            )
    }
}
