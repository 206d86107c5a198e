/*
 * Holds the login flow's state: timestamp, trigger and asink status, plus a retrieved credential
 * and any pending resolvable action.
 */
package app.login

import android.radioparadise.com.core.arch.Asink
import app.viewmodel.AsinkState
import app.worker.TriggeredState
import java.util.UUID

data class LoginState(
  override val timestamp: Long = 0,
  override val trigger: String = UUID.randomUUID().toString(),
  override val asink: Asink<Unit>,
  val googlePasswordLock: GooglePasswordLock? = null,
  val resolvableApiAction: ResolvableApiAction? = null,
  val initializedSmartlock: Boolean = false
) : TriggeredState(), AsinkState {
  companion object {
    /**
     * Starts at the current time with a fresh trigger, an Idle asink and neither credential nor
     * action.
     */
    fun create() = LoginState(
      timestamp = System.currentTimeMillis(),
      trigger = UUID.randomUUID().toString(),
      asink = Asink.Idle()
    )
  }
}
