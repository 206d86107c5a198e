package android.radioparadise.com.core.api.response

import com.squareup.moshi.JsonClass

/** Slideshow image bases per size and the image names, comma separated. */
@JsonClass(generateAdapter = true)
data class GenericImages(
    val slideshowUrlLg: String,
    val slideshowUrlMed: String,
    val slideshowUrlSm: String,
    val images: String
) {
    /** The offline slideshow keeps the large images. */
    val baseUrl: String get() = slideshowUrlLg
}
