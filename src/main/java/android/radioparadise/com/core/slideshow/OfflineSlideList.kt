/*
 * Turns an images response into full image URLs by splitting its comma-separated names and joining
 * each to the response's base URL with a .jpg suffix.
 */
package android.radioparadise.com.core.slideshow

import android.radioparadise.com.core.api.response.GenericImagesResponse

data class OfflineSlideList(
    val largeImageList: ArrayList<String>
) {
    override fun toString(): String = "OfflineSlideListK(largeImageList=$largeImageList)"

    companion object Factory {
        fun fromResponse(genericImagesResponse: GenericImagesResponse): OfflineSlideList {
            val list = genericImagesResponse.data.images.split(",")
            val imgList = ArrayList<String>()

            for (imgName in list) {
                // Empty names from doubled or trailing commas are skipped, so "a,,b," yields two
                // URLs.
                if (imgName.isEmpty()) {
                    continue
                }

                val imgUrl =
                    genericImagesResponse.data.baseUrl + imgName + ".jpg"
                imgList.add(imgUrl)
            }

            return OfflineSlideList(imgList)
        }
    }
}
