/*
 * Converts PlayResponse to and from JSON with Moshi. The constructor gets one delegate adapter per
 * value type from the Moshi instance, and both directions share them. fromJson walks the object's
 * keys, matches each against options by index, stores the value in a local, then checks that every
 * required key arrived before building the object. toJson writes every property back out under its
 * JSON key. timeout_millis is the only key that may be absent, so fromJson chooses between a
 * direct constructor call and a reflective constructor that fills in its default; that constructor
 * is looked up once and cached.
 */
package android.radioparadise.com.core.api.response

import android.radioparadise.com.core.data.SongInfo
import java.lang.reflect.Constructor
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class PlayResponseJsonAdapter(moshi: Moshi) : JsonAdapter<PlayResponse>() {
    /**
     * selectName returns the position of a key in this list, and the when branches in fromJson are
     * keyed by those positions. Reordering or inserting names shifts every branch, and position 13
     * must stay timeout_millis because bit 13 of mask0 stands for it.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("event", "type", "end_event", "length", "url", "chan", "bitrate", "cue", "expiration", "filename", "image_base", "song", "sched_time_millis", "timeout_millis", "cache_ahead_timeout")

    /**
     * One String adapter serves every String property (event, type, end_event, length, url,
     * bitrate, image_base), not only the one named in the last argument.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "event"
    )

    /**
     * Built for the primitive int type and used only for chan.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(
        Int::class.javaPrimitiveType!!,
        emptySet(),
        "chan"
    )

    /**
     * Shared by cue, expiration, sched_time_millis and timeout_millis, which are all primitive
     * longs in PlayResponse.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(
        Long::class.javaPrimitiveType!!,
        emptySet(),
        "cue"
    )

    /**
     * MutableMap::class.java is java.util.Map, so the parameterized type is Map<String, String> as
     * seen from Java; the song and cache_ahead_timeout adapters below are built the same way with
     * other value types.
     */
    private val filenameAdapter: JsonAdapter<Map<String, String>> = moshi.adapter(
         Types.newParameterizedType(MutableMap::class.java, String::class.java, String::class.java),
         emptySet(),
        "filename"
    )

    private val songAdapter: JsonAdapter<Map<String, SongInfo>> = moshi.adapter(
         Types.newParameterizedType(MutableMap::class.java, String::class.java, SongInfo::class.java),
         emptySet(),
        "song"
    )

    private val cacheAheadTimeoutAdapter: JsonAdapter<Map<String, CacheAheadTimeout>> = moshi.adapter(
         Types.newParameterizedType(MutableMap::class.java, String::class.java, CacheAheadTimeout::class.java),
         emptySet(),
        "cache_ahead_timeout"
    )

    @Volatile
    private var cachedConstructor: Constructor<PlayResponse>? = null

    /**
     * Throws rather than returning null for bad input: an explicit JSON null for any key fails
     * inside the loop with unexpectedNull, and a required key that never appears fails after the
     * object is closed with missingProperty. If a key repeats, the later value overwrites the
     * earlier one.
     */
    override fun fromJson(reader: JsonReader): PlayResponse? {
        // Starts at 0L, not null, so the value stays non-null when timeout_millis is absent and
        // the default path can pass it as a primitive placeholder.
        var timeoutMillis: Long? = 0L
        reader.beginObject()
        // Bit 13 is cleared once timeout_millis (the only field with a default) has been read.
        var mask0 = -1
        var event: String? = null
        var type: String? = null
        var endEvent: String? = null
        var length: String? = null
        var url: String? = null
        var chan: Int? = null
        var bitrate: String? = null
        var cue: Long? = null
        var expiration: Long? = null
        var filename: Map<String, String>? = null
        var imageBase: String? = null
        var song: Map<String, SongInfo>? = null
        var sched_time_millis: Long? = null
        var cacheAheadTimeout: Map<String, CacheAheadTimeout>? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are dropped together with their whole value, nested objects and
                    // arrays included, so extra server fields do not break parsing.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    event = stringAdapter.fromJson(reader)
                    // This check only sees a key that is present with a null value; a key that is
                    // absent is caught later by missingProperty.
                    if (event == null) {
                        throw Util.unexpectedNull("event", "event", reader)
                    }
                }

                1 -> {
                    type = stringAdapter.fromJson(reader)
                    if (type == null) {
                        throw Util.unexpectedNull("type", "type", reader)
                    }
                }

                2 -> {
                    endEvent = stringAdapter.fromJson(reader)
                    if (endEvent == null) {
                        throw Util.unexpectedNull("end_event", "end_event", reader)
                    }
                }

                3 -> {
                    length = stringAdapter.fromJson(reader)
                    if (length == null) {
                        throw Util.unexpectedNull("length", "length", reader)
                    }
                }

                4 -> {
                    url = stringAdapter.fromJson(reader)
                    if (url == null) {
                        throw Util.unexpectedNull("url", "url", reader)
                    }
                }

                5 -> {
                    chan = intAdapter.fromJson(reader)
                    if (chan == null) {
                        throw Util.unexpectedNull("chan", "chan", reader)
                    }
                }

                6 -> {
                    bitrate = stringAdapter.fromJson(reader)
                    if (bitrate == null) {
                        throw Util.unexpectedNull("bitrate", "bitrate", reader)
                    }
                }

                7 -> {
                    cue = longAdapter.fromJson(reader)
                    if (cue == null) {
                        throw Util.unexpectedNull("cue", "cue", reader)
                    }
                }

                8 -> {
                    expiration = longAdapter.fromJson(reader)
                    if (expiration == null) {
                        throw Util.unexpectedNull("expiration", "expiration", reader)
                    }
                }

                9 -> {
                    filename = filenameAdapter.fromJson(reader)
                    if (filename == null) {
                        throw Util.unexpectedNull("filename", "filename", reader)
                    }
                }

                10 -> {
                    imageBase = stringAdapter.fromJson(reader)
                    if (imageBase == null) {
                        throw Util.unexpectedNull("image_base", "image_base", reader)
                    }
                }

                11 -> {
                    song = songAdapter.fromJson(reader)
                    if (song == null) {
                        throw Util.unexpectedNull("song", "song", reader)
                    }
                }

                12 -> {
                    sched_time_millis = longAdapter.fromJson(reader)
                    if (sched_time_millis == null) {
                        throw Util.unexpectedNull("sched_time_millis", "sched_time_millis", reader)
                    }
                }

                13 -> {
                    timeoutMillis = longAdapter.fromJson(reader)
                    if (timeoutMillis == null) {
                        throw Util.unexpectedNull("timeout_millis", "timeout_millis", reader)
                    }
                    // -0x2001 is every bit set except 0x2000 (bit 13), so -1 and -0x2001 gives
                    // -0x2001, which is -8193. Clearing the bit records that timeout_millis came
                    // from the JSON.
                    mask0 = mask0 and -0x2001
                }

                14 -> {
                    cacheAheadTimeout = cacheAheadTimeoutAdapter.fromJson(reader)
                    if (cacheAheadTimeout == null) {
                        throw Util.unexpectedNull(
                            "cache_ahead_timeout",
                            "cache_ahead_timeout",
                            reader
                        )
                    }
                }
            }
        }
        reader.endObject()
        // mask0 equals -0x2001 only when branch 13 ran, because no other branch changes it. For
        // example, {"timeout_millis": 5000, ...} takes this direct path, while the same object
        // without that key leaves mask0 at -1 and falls through to the reflective path.
        if (mask0 == -0x2001) {
              if (event == null) {
                  throw Util.missingProperty("event", "event", reader)
              }
              if (type == null) {
                  throw Util.missingProperty("type", "type", reader)
              }
              if (endEvent == null) {
                  throw Util.missingProperty("end_event", "end_event", reader)
              }
              if (length == null) {
                  throw Util.missingProperty("length", "length", reader)
              }
              if (url == null) {
                  throw Util.missingProperty("url", "url", reader)
              }
              if (chan == null) {
                  throw Util.missingProperty("chan", "chan", reader)
              }
              if (bitrate == null) {
                  throw Util.missingProperty("bitrate", "bitrate", reader)
              }
              if (cue == null) {
                  throw Util.missingProperty("cue", "cue", reader)
              }
        if (expiration == null) {
            throw Util.missingProperty("expiration", "expiration", reader)
        }
        if (filename == null) {
            throw Util.missingProperty("filename", "filename", reader)
        }
        if (imageBase == null) {
            throw Util.missingProperty("image_base", "image_base", reader)
        }
        if (song == null) {
            throw Util.missingProperty("song", "song", reader)
        }
        if (sched_time_millis == null) {
            throw Util.missingProperty("sched_time_millis", "sched_time_millis", reader)
        }
        // Cannot fail: the local starts at 0L and branch 13 throws before it could keep a null.
        val timeoutMillisValue = timeoutMillis!!
        if (cacheAheadTimeout == null) {
            throw Util.missingProperty(
                "cache_ahead_timeout",
                "cache_ahead_timeout",
                reader
            )
        }

        // Every property, timeoutMillis included, comes from the JSON here, so no default is
        // applied.
        return PlayResponse(
           event = event,
           type = type,
           endEvent = endEvent,
           length = length,
           url = url,
           chan = chan,
           bitrate = bitrate,
           cue = cue,
           expiration = expiration,
           filename = filename,
           imageBase = imageBase,
           song = song,
           schedTimeMillis = sched_time_millis,
           timeoutMillis = timeoutMillisValue,
           cacheAheadTimeout = cacheAheadTimeout
        )


        }
        // timeout_millis was absent: use the synthetic constructor that applies its default.
        val constructorLocal = this.cachedConstructor ?: PlayResponse::class.java.getDeclaredConstructor(
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            Int::class.javaPrimitiveType,
            String::class.java,
            Long::class.javaPrimitiveType,
            Long::class.javaPrimitiveType,
            MutableMap::class.java,
            String::class.java,
            MutableMap::class.java,
            Long::class.javaPrimitiveType,
            Long::class.javaPrimitiveType,
            MutableMap::class.java,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also {
            // The lookup runs before the required-key checks below, so a response that is missing
            // a required key still triggers and caches it.
            this.cachedConstructor = it
        }
         // The same required-key checks as the direct path are repeated here because this path is
         // reached whenever timeout_millis was absent.
         if (event == null) {
             throw Util.missingProperty("event", "event", reader)
         }
         if (type == null) {
             throw Util.missingProperty("type", "type", reader)
         }
         if (endEvent == null) {
             throw Util.missingProperty("end_event", "end_event", reader)
         }
         if (length == null) {
             throw Util.missingProperty("length", "length", reader)
         }
         if (url == null) {
             throw Util.missingProperty("url", "url", reader)
         }
         if (chan == null) {
             throw Util.missingProperty("chan", "chan", reader)
         }
        if (bitrate == null) {
            throw Util.missingProperty("bitrate", "bitrate", reader)
        }
        if (cue == null) {
            throw Util.missingProperty("cue", "cue", reader)
        }
        if (expiration == null) {
            throw Util.missingProperty("expiration", "expiration", reader)
        }
        if (filename == null) {
            throw Util.missingProperty("filename", "filename", reader)
        }
        if (imageBase == null) {
            throw Util.missingProperty("image_base", "image_base", reader)
        }
        if (song == null) {
            throw Util.missingProperty("song", "song", reader)
        }
        if (sched_time_millis == null) {
            throw Util.missingProperty("sched_time_millis", "sched_time_millis", reader)
        }
        if (cacheAheadTimeout == null) {
            throw Util.missingProperty(
                "cache_ahead_timeout",
                "cache_ahead_timeout",
                reader
            )
        }
        // mask0 still equals -1 here, so the constructor's default replaces the placeholder. The
        // trailing null fills the marker parameter.
        return constructorLocal.newInstance(event, type, endEvent, length, url, chan, bitrate, cue, expiration, filename, imageBase, song, sched_time_millis, timeoutMillis, cacheAheadTimeout, mask0, null)
    }

    /**
     * Rejects a null value instead of writing JSON null, so callers with nullable values need a
     * nullSafe wrapper.
     */
    override fun toJson(writer: JsonWriter, value: PlayResponse?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Writes every key in a fixed order, and timeout_millis is always included, so JSON
        // produced here takes the direct path when it is read back by fromJson.
        writer.beginObject()
        writer.name("event")
        stringAdapter.toJson(writer, value.event)
        writer.name("type")
        stringAdapter.toJson(writer, value.type)
        writer.name("end_event")
        stringAdapter.toJson(writer, value.endEvent)
        writer.name("length")
        stringAdapter.toJson(writer, value.length)
        writer.name("url")
        stringAdapter.toJson(writer, value.url)
        writer.name("chan")
        intAdapter.toJson(writer, value.chan)
        writer.name("bitrate")
        stringAdapter.toJson(writer, value.bitrate)
        writer.name("cue")
        longAdapter.toJson(writer, value.cue)
        writer.name("expiration")
        longAdapter.toJson(writer, value.expiration)
        writer.name("filename")
        filenameAdapter.toJson(writer, value.filename)
        writer.name("image_base")
        stringAdapter.toJson(writer, value.imageBase)
        writer.name("song")
        songAdapter.toJson(writer, value.song)
        writer.name("sched_time_millis")
        longAdapter.toJson(writer, value.schedTimeMillis)
        writer.name("timeout_millis")
        longAdapter.toJson(writer, value.timeoutMillis)
        writer.name("cache_ahead_timeout")
        cacheAheadTimeoutAdapter.toJson(writer, value.cacheAheadTimeout)
        writer.endObject()
    }

    /**
     * Returns the fixed label GeneratedJsonAdapter(PlayResponse); 34 is only the StringBuilder's
     * initial capacity.
     */
    override fun toString(): String {
        val sb = StringBuilder(34)
        sb.append("GeneratedJsonAdapter(")
        sb.append("PlayResponse")
        sb.append(')')
        return sb.toString()
    }
}
