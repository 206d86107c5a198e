/*
 * Converts between a JSON object and BlockResponse, reading type, length, url, song and
 * sched_time_millis and writing them back in that same fixed order. fromJson walks the object
 * once, matching each key against options and filling local variables. It also records in mask0
 * whether sched_time_millis was seen. When it was, the plain constructor is called directly;
 * otherwise the constructor taking a defaults mask is looked up once by reflection, kept in
 * constructorCache, and used so the declared default applies. A JSON null for any known key, or a
 * missing type, length, url or song, makes reading throw.
 */
package android.radioparadise.com.core.api.response

import android.radioparadise.com.core.data.SongInfo
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class BlockResponseJsonAdapter(moshi: Moshi) : JsonAdapter<BlockResponse>() {
  /**
   * selectName returns a key's position in this list, so this order must match the branch numbers
   * 0 to 4 in fromJson; any other key yields -1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("type", "length", "url", "song",
      "sched_time_millis")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "type")

  private val songAdapter: JsonAdapter<Map<String, SongInfo>> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      SongInfo::class.java), emptySet(), "song")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "sched_time_millis")

  @Volatile
  private var constructorCache: Constructor<BlockResponse>? = null

  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("BlockResponse").append(')') }

  override fun fromJson(reader: JsonReader): BlockResponse {
    // Bit 4 stands for sched_time_millis; all bits start set, so the property counts as absent
    // until its key is read.
    var mask0 = -1
    var type: String? = null
    var length: String? = null
    var url: String? = null
    var song: Map<String, SongInfo>? = null
    var schedTimeMillis: Long = 0L
    reader.beginObject()
    // A key that appears twice overwrites the earlier value; the loop ends at the object's closing
    // brace.
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type",
            "type", reader)
        1 -> length = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("length",
            "length", reader)
        2 -> url = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("url", "url",
            reader)
        3 -> song = songAdapter.fromJson(reader) ?: throw Util.unexpectedNull("song", "song",
            reader)
        4 -> {
          schedTimeMillis = longAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("sched_time_millis", "sched_time_millis", reader)
          // Mark sched_time_millis as present (clear bit 4 of the defaults mask).
          mask0 = mask0 and 0xffffffef.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Worked value: -1 and 0xffffffef gives 0xffffffef (-17), so equality holds exactly when the
    // sched_time_millis branch ran, and the plain constructor can take the parsed value.
    if (mask0 == 0xffffffef.toInt()) {
      // All parameters with reflection default values are present.
      @Suppress("UNCHECKED_CAST")
      return BlockResponse(
          type = type ?: throw Util.missingProperty("type", "type", reader),
          length = length ?: throw Util.missingProperty("length", "length", reader),
          url = url ?: throw Util.missingProperty("url", "url", reader),
          song = song ?: throw Util.missingProperty("song", "song", reader),
          sched_time_millis = schedTimeMillis
      )
    }
    // Reflectively invoke the synthetic defaults constructor (includes the mask and
    // DefaultConstructorMarker).
    var localConstructor: Constructor<BlockResponse>? = constructorCache
    if (localConstructor == null) {
      @Suppress("UNCHECKED_CAST")
      localConstructor = BlockResponse::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, String::class.java, Map::class.java, Long::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
          .also { constructorCache = it }
    }
    // With mask0 still -1, the set bit 4 makes the constructor use the declared default of
    // sched_time_millis; the trailing null fills the marker parameter, and the four required
    // properties are still checked before the call.
    return localConstructor.newInstance(
        type ?: throw Util.missingProperty("type", "type", reader),
        length ?: throw Util.missingProperty("length", "length", reader),
        url ?: throw Util.missingProperty("url", "url", reader),
        song ?: throw Util.missingProperty("song", "song", reader),
        schedTimeMillis,
        mask0,
        null
    )
  }

  /**
   * Writes all five properties every time, sched_time_millis included even when it equals its
   * default; a null top-level value is refused rather than written as JSON null.
   */
  override fun toJson(writer: JsonWriter, value_: BlockResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("type")
    stringAdapter.toJson(writer, value_.type)
    writer.name("length")
    stringAdapter.toJson(writer, value_.length)
    writer.name("url")
    stringAdapter.toJson(writer, value_.url)
    writer.name("song")
    songAdapter.toJson(writer, value_.song)
    writer.name("sched_time_millis")
    longAdapter.toJson(writer, value_.sched_time_millis)
    writer.endObject()
  }
}
