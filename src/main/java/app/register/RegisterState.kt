package app.register

import android.radioparadise.com.core.api.response.FormError
import android.radioparadise.com.core.arch.Asink
import app.viewmodel.AsinkState
import app.worker.TriggeredState
import java.util.UUID

/**
 * Immutable state of the registration screen; timestamp and trigger satisfy TriggeredState and
 * asink satisfies AsinkState. Each instance made without a trigger gets a new random UUID, and
 * asink has no default, so it must be given.
 */
data class RegisterState(
    override val timestamp: Long = 0L,
    override val trigger: String = UUID.randomUUID().toString(),
    val formError: FormError? = null,
    val email: String = "",
    override val asink: Asink<Unit>
) : TriggeredState(), AsinkState {

    /**
     * The initial state is stamped with the current time and left Idle, without email or form
     * error.
     */
    companion object {
        /** Factory for the initial state */
        fun createInitialState(): RegisterState = RegisterState(
            timestamp = System.currentTimeMillis(),
            trigger = UUID.randomUUID().toString(),
            asink = Asink.Idle()
        )
    }
}
