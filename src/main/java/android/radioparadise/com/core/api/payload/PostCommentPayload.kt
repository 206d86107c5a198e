package android.radioparadise.com.core.api.payload

import android.radioparadise.com.core.api.DataClassJsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi

@JsonClass(generateAdapter = true)
data class PostCommentPayload(
    val comment: String
)

class PostCommentPayloadJsonAdapter(moshi: Moshi) : DataClassJsonAdapter<PostCommentPayload>(moshi, PostCommentPayload::class)
