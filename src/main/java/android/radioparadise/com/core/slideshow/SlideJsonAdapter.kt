/*
 * Moshi adapter that converts Slide to and from a JSON object with string fields url, path and
 * urlhash. Both directions share one nullable string adapter.
 */
package android.radioparadise.com.core.slideshow

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class SlideJsonAdapter(moshi: Moshi) : JsonAdapter<Slide>() {
    /**
     * The order here sets the selectName indices 0, 1 and 2 that fromJson switches on.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "url",
        "path",
        "urlhash"
    )
    private val stringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "url")

    override fun toString(): String = buildString(27) {
        append("GeneratedJsonAdapter(").append("Slide").append(')')
    }


    override fun fromJson(reader: JsonReader): Slide {
        var url: String? = null
        var path: String? = null
        var urlhash: String? = null

        // The flags tell an absent key apart from an explicit null. Only keys that are present are
        // assigned, so for {"url":"u"} path and urlhash keep the values a new Slide() gives them.
        var urlSet = false
        var pathSet = false
        var urlhashSet = false

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> {
                    url = this.stringAdapter.fromJson(reader)
                    urlSet = true
                }

                1 -> {
                    path = this.stringAdapter.fromJson(reader)
                    pathSet = true
                }

                2 -> {
                    urlhash = this.stringAdapter.fromJson(reader)
                    urlhashSet = true
                }


                -1 -> {
                    // Unknown keys are skipped along with their values, so extra fields do not
                    // stop parsing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        return Slide().apply {
            if (urlSet) {
                this.url = url
            }
            if (pathSet) {
                this.path = path
            }
            if (urlhashSet) {
                this.urlhash = urlhash
            }
        }
    }

    /**
     * All three keys are always written in a fixed order, including fields that are null; a null
     * Slide itself throws.
     */
    override fun toJson(writer: JsonWriter, value_: Slide?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("url")
        stringAdapter.toJson(writer, value_.url)
        writer.name("path")
        stringAdapter.toJson(writer, value_.path)
        writer.name("urlhash")
        stringAdapter.toJson(writer, value_.urlhash)
        writer.endObject()
    }
}
