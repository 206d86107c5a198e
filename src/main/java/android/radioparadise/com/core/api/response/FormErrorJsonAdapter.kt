/*
 * Reads and writes FormError as a JSON object with two required strings. The JSON key field maps
 * to the Kotlin property field_, so reading and writing use field while error messages name both.
 */
package android.radioparadise.com.core.api.response

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class FormErrorJsonAdapter(moshi: Moshi) : JsonAdapter<FormError>() {
  private val options: JsonReader.Options = JsonReader.Options.of("field", "message")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "field")

  override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("FormError").append(')') }

  override fun fromJson(reader: JsonReader): FormError {
    var field_: String? = null
    var message: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // unexpectedNull gets the property name and then the JSON name, which is why both field_
        // and field appear.
        0 -> field_ = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("field_",
            "field", reader)
        1 -> message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message",
            "message", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Both values must have been seen; other keys were skipped, and a repeated key keeps its last
    // value.
    return FormError(
        field_ = field_ ?: throw Util.missingProperty("field_", "field", reader),
        message = message ?: throw Util.missingProperty("message", "message", reader)
    )
  }

  /**
   * Writes field then message; a null FormError throws.
   */
  override fun toJson(writer: JsonWriter, value_: FormError?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("field")
    stringAdapter.toJson(writer, value_.field_)
    writer.name("message")
    stringAdapter.toJson(writer, value_.message)
    writer.endObject()
  }
}
