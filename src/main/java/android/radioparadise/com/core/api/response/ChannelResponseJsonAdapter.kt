/*
 * Converts ChannelResponse to and from a JSON object with three required string keys, chan, title
 * and stream_name, all handled by one shared string adapter. Unknown keys are skipped. An absent
 * key, or a JSON null for a known one, makes fromJson throw rather than return a partial object.
 */
package android.radioparadise.com.core.api.response

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class ChannelResponseJsonAdapter(moshi: Moshi) : JsonAdapter<ChannelResponse>() {
  /**
   * Positions 0, 1 and 2 here are the branch numbers used in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("chan", "title", "stream_name")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "chan")

  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("ChannelResponse").append(')') }

  override fun fromJson(reader: JsonReader): ChannelResponse {
    var chan: String? = null
    var title: String? = null
    var stream_name: String? = null
    reader.beginObject()
    // Here chan is read as a string; a key repeated in the object keeps its last value.
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> chan = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("chan", "chan",
            reader)
        1 -> title = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title", "title",
            reader)
        2 -> stream_name = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("stream_name", "stream_name", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Checked after endObject, so a missing key is reported only once the whole object has been
    // consumed.
    return ChannelResponse(
        chan = chan ?: throw Util.missingProperty("chan", "chan", reader),
        title = title ?: throw Util.missingProperty("title", "title", reader),
        stream_name = stream_name ?: throw Util.missingProperty("stream_name", "stream_name", reader)
    )
  }

  /**
   * Writes chan, title and stream_name in that order; null input throws.
   */
  override fun toJson(writer: JsonWriter, value_: ChannelResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("chan")
    stringAdapter.toJson(writer, value_.chan)
    writer.name("title")
    stringAdapter.toJson(writer, value_.title)
    writer.name("stream_name")
    stringAdapter.toJson(writer, value_.stream_name)
    writer.endObject()
  }
}
