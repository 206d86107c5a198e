package android.radioparadise.com.core.workers

import android.radioparadise.com.core.data.Songblock
import app.worker.TriggeredState
import com.squareup.moshi.JsonClass
import java.util.UUID

/** Player state: the block being played, stamped with the trigger that set it. */
@JsonClass(generateAdapter = true)
data class ExoState(
    override val timestamp: Long = 0L,
    override val trigger: String = UUID.randomUUID().toString(),
    val parentTrigger: String = "",
    val songBlock: Songblock
) : TriggeredState()
