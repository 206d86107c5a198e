/*
 * Converts between JSON objects and GenericImagesResponse values, which wrap a single
 * GenericImages under the generic_images key. Reading the nested object is handed to the adapter
 * Moshi supplies for GenericImages, so that adapter's own field checks apply inside it. This
 * adapter only requires that the key is present and not null, and it skips any other key.
 */
package android.radioparadise.com.core.api.response

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class GenericImagesResponseJsonAdapter(moshi: Moshi) :
        JsonAdapter<GenericImagesResponse>() {

    private val options: JsonReader.Options = JsonReader.Options.of("generic_images")

    /**
     * Obtained once at construction and reused for every read and write of the nested object.
     */
    private val genericImagesAdapter: JsonAdapter<GenericImages> =
            moshi.adapter(GenericImages::class.java, emptySet(), "generic_images")

    override fun fromJson(reader: JsonReader): GenericImagesResponse {
        reader.beginObject()
        var genericImages: GenericImages? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    genericImages = genericImagesAdapter.fromJson(reader)
                    if (genericImages == null) {
                        throw Util.unexpectedNull("generic_images",
                                "generic_images", reader)
                    }
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // If generic_images never appears, this check throws a missing-property error after the
        // whole object has been consumed.
        return GenericImagesResponse(
                genericImages = genericImages ?: throw Util.missingProperty("generic_images",
                        "generic_images", reader)
        )
    }

    /**
     * The capacity 43 equals the result length: 21 for the prefix, 21 for GenericImagesResponse
     * and 1 for the parenthesis.
     */
    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("GenericImagesResponse")
                .append(')')
    }

    override fun toJson(writer: JsonWriter, value: GenericImagesResponse?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("generic_images")
        genericImagesAdapter.toJson(writer, value.genericImages)
        writer.endObject()
    }
}
