package android.radioparadise.com.core.slideshow

import app.util2.CacheDirs
import app.util2.Hashes
import com.squareup.moshi.JsonClass

/** A slideshow image: its [url], the local file [path] and [urlhash], the file's name. */
@JsonClass(generateAdapter = true)
class Slide {
    var url: String? = null
    var path: String? = null
    var urlhash: String? = null

    companion object {
        fun fromString(url: String): Slide = Slide().also {
            it.url = url
            it.urlhash = Hashes.sha1Hex(url)
            it.path = CacheDirs.INSTANCE.gslidePath() + "/" + it.urlhash
        }
    }
}
