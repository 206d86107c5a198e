/*
 * Maps CacheResponse to and from a JSON object of seven required keys: chan and length as ints,
 * and bitrate, start_event, image_base and end_event as strings. The seventh, block, is an object
 * whose values are each read by the adapter Moshi supplies for BlockResponse. fromJson collects
 * values into nullable locals in whatever order the keys arrive, skipping unknown keys, then
 * checks every one before constructing. toJson writes them back in the order listed in options.
 */
package android.radioparadise.com.core.api.response

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class CacheResponseJsonAdapter(moshi: Moshi) : JsonAdapter<CacheResponse>() {
  /**
   * Index order here is the branch numbering in fromJson; reordering one without the other would
   * store values in the wrong properties.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("chan", "bitrate", "start_event",
      "image_base", "end_event", "length", "block")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "chan")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "bitrate")

  /**
   * Each block entry keeps its JSON key as the map key, so a failure inside any nested
   * BlockResponse, such as a missing song, aborts the whole CacheResponse.
   */
  private val blockAdapter: JsonAdapter<Map<String, BlockResponse>> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      BlockResponse::class.java), emptySet(), "block")

  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("CacheResponse").append(')') }

  override fun fromJson(reader: JsonReader): CacheResponse {
    // All locals start null so a key never seen is caught after the loop; none of the seven
    // properties has a default.
    var chan: Int? = null
    var bitrate: String? = null
    var start_event: String? = null
    var image_base: String? = null
    var end_event: String? = null
    var length: Int? = null
    var block: Map<String, BlockResponse>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> chan = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("chan", "chan",
            reader)
        1 -> bitrate = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bitrate",
            "bitrate", reader)
        2 -> start_event = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("start_event", "start_event", reader)
        3 -> image_base = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("image_base", "image_base", reader)
        4 -> end_event = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("end_event",
            "end_event", reader)
        5 -> length = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("length", "length",
            reader)
        // A JSON null for block is an error, but an empty object is accepted and yields an empty
        // map.
        6 -> block = blockAdapter.fromJson(reader) ?: throw Util.unexpectedNull("block", "block",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return CacheResponse(
        chan = chan ?: throw Util.missingProperty("chan", "chan", reader),
        bitrate = bitrate ?: throw Util.missingProperty("bitrate", "bitrate", reader),
        start_event = start_event ?: throw Util.missingProperty("start_event", "start_event",
            reader),
        image_base = image_base ?: throw Util.missingProperty("image_base", "image_base", reader),
        end_event = end_event ?: throw Util.missingProperty("end_event", "end_event", reader),
        length = length ?: throw Util.missingProperty("length", "length", reader),
        block = block ?: throw Util.missingProperty("block", "block", reader)
    )
  }

  /**
   * Emits the seven keys in a fixed order; a null argument throws, so callers needing JSON null
   * must wrap the adapter with nullSafe().
   */
  override fun toJson(writer: JsonWriter, value_: CacheResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("chan")
    intAdapter.toJson(writer, value_.chan)
    writer.name("bitrate")
    stringAdapter.toJson(writer, value_.bitrate)
    writer.name("start_event")
    stringAdapter.toJson(writer, value_.start_event)
    writer.name("image_base")
    stringAdapter.toJson(writer, value_.image_base)
    writer.name("end_event")
    stringAdapter.toJson(writer, value_.end_event)
    writer.name("length")
    intAdapter.toJson(writer, value_.length)
    writer.name("block")
    blockAdapter.toJson(writer, value_.block)
    writer.endObject()
  }
}
