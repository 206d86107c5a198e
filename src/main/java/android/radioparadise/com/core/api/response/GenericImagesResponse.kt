package android.radioparadise.com.core.api.response

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GenericImagesResponse(
    val genericImages: GenericImages
) {
    val data: GenericImages get() = genericImages
}
