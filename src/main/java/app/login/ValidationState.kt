/*
 * Holds a validation step's timestamp, trigger, action text and asink status; create() starts it
 * at the current time with a fresh trigger and Idle.
 */
package app.login

import android.radioparadise.com.core.arch.Asink
import app.viewmodel.AsinkState
import app.worker.TriggeredState
import java.util.UUID

data class ValidationState(
  override val timestamp: Long = 0,
  override val trigger: String = UUID.randomUUID().toString(),
  val action: String = "",
  override val asink: Asink<Unit>
) : TriggeredState(), AsinkState {
  companion object {
    fun create() = ValidationState(
      timestamp = System.currentTimeMillis(),
      trigger = UUID.randomUUID().toString(),
      asink = Asink.Idle()
    )
  }
}
