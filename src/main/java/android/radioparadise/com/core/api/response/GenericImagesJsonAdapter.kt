/*
 * Converts between JSON objects and GenericImages values using Moshi, reading or writing four
 * string fields. fromJson walks the object key by key and matches each name against the options
 * table. It keeps each value in a local variable and builds the result only after the closing
 * brace. One shared string adapter reads and writes every field, and toJson emits the keys in a
 * fixed order. Every field is required, so a JSON null or an absent key ends the read with an
 * exception.
 */
package android.radioparadise.com.core.api.response

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class GenericImagesJsonAdapter(moshi: Moshi) : JsonAdapter<GenericImages>() {

    /**
     * selectName returns the position of a key in this list, so this order must match the when
     * branches in fromJson: 0 is slideshow_url_lg and 3 is images.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("slideshow_url_lg",
            "slideshow_url_med", "slideshow_url_sm", "images")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "slideshow_url_lg")

    override fun fromJson(reader: JsonReader): GenericImages {
        reader.beginObject()
        var slideshowUrlLg: String? = null
        var slideshowUrlMed: String? = null
        var slideshowUrlSm: String? = null
        var images: String? = null
        while (reader.hasNext()) {
            // If a key appears twice it is read twice, and the later value replaces the earlier
            // one.
            when (reader.selectName(options)) {
                0 -> {
                    slideshowUrlLg = stringAdapter.fromJson(reader)
                    if (slideshowUrlLg == null) {
                        throw Util.unexpectedNull("slideshow_url_lg", "slideshow_url_lg",
                                reader)
                    }
                }
                1 -> {
                    slideshowUrlMed = stringAdapter.fromJson(reader)
                    if (slideshowUrlMed == null) {
                        throw Util.unexpectedNull("slideshow_url_med",
                                "slideshow_url_med", reader)
                    }
                }
                2 -> {
                    slideshowUrlSm = stringAdapter.fromJson(reader)
                    if (slideshowUrlSm == null) {
                        throw Util.unexpectedNull("slideshow_url_sm",
                                "slideshow_url_sm", reader)
                    }
                }
                3 -> {
                    images = stringAdapter.fromJson(reader)
                    if (images == null) {
                        throw Util.unexpectedNull("images", "images", reader)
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
        // With an empty object every local stays null, and the first check evaluated is
        // slideshow_url_lg, so the error names that key even though all four are missing.
        return GenericImages(
                slideshowUrlLg = slideshowUrlLg ?: throw Util.missingProperty("slideshow_url_lg",
                        "slideshow_url_lg", reader),
                slideshowUrlMed = slideshowUrlMed ?: throw Util.missingProperty("slideshow_url_med",
                        "slideshow_url_med", reader),
                slideshowUrlSm = slideshowUrlSm ?: throw Util.missingProperty("slideshow_url_sm",
                        "slideshow_url_sm", reader),
                images = images ?: throw Util.missingProperty("images", "images", reader)
        )
    }

    /**
     * The capacity 35 is the exact length of the result: 21 characters for the prefix, 13 for
     * GenericImages and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("GenericImages").append(')')
    }

    override fun toJson(writer: JsonWriter, value: GenericImages?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // The key order written here does not have to match the order the keys were read in,
        // because fromJson accepts them in any order.
        writer.beginObject()
        writer.name("slideshow_url_lg")
        stringAdapter.toJson(writer, value.slideshowUrlLg)
        writer.name("slideshow_url_med")
        stringAdapter.toJson(writer, value.slideshowUrlMed)
        writer.name("slideshow_url_sm")
        stringAdapter.toJson(writer, value.slideshowUrlSm)
        writer.name("images")
        stringAdapter.toJson(writer, value.images)
        writer.endObject()
    }
}
