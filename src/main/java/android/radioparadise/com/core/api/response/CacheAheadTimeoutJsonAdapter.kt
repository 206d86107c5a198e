/*
 * Reads and writes CacheAheadTimeout as a JSON object with two required long fields,
 * timeout_millis and cache_length_millis_max. fromJson fills nullable locals as matching keys
 * appear and skips any other key. It builds the object only after the closing brace, throwing if
 * either key was absent or held null.
 */
package android.radioparadise.com.core.api.response

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class CacheAheadTimeoutJsonAdapter(moshi: Moshi) : JsonAdapter<CacheAheadTimeout>() {
  private val options: JsonReader.Options = JsonReader.Options.of("timeout_millis",
      "cache_length_millis_max")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "timeout_millis")

  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("CacheAheadTimeout").append(')') }

  override fun fromJson(reader: JsonReader): CacheAheadTimeout {
    // Nullable locals let the end of parsing tell an absent key (still null) from a present one;
    // neither field has a default.
    var timeoutMillis: Long? = null
    var cacheLengthMillisMax: Long? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // One long adapter serves both keys; a duplicate key keeps its last value.
        0 -> timeoutMillis = longAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("timeout_millis", "timeout_millis", reader)
        1 -> cacheLengthMillisMax = longAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("cache_length_millis_max", "cache_length_millis_max", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return CacheAheadTimeout(
        timeout_millis = timeoutMillis ?: throw Util.missingProperty("timeout_millis",
            "timeout_millis", reader),
        cache_length_millis_max = cacheLengthMillisMax ?: throw
            Util.missingProperty("cache_length_millis_max", "cache_length_millis_max", reader)
    )
  }

  /**
   * Writes timeout_millis before cache_length_millis_max; null input throws instead of emitting
   * JSON null.
   */
  override fun toJson(writer: JsonWriter, value_: CacheAheadTimeout?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("timeout_millis")
    longAdapter.toJson(writer, value_.timeout_millis)
    writer.name("cache_length_millis_max")
    longAdapter.toJson(writer, value_.cache_length_millis_max)
    writer.endObject()
  }
}
