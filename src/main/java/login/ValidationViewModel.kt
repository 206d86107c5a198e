package login

import android.radioparadise.com.core.arch.Asink
import app.api.ApiClient
import app.login.ValidationState
import app.network.Err
import app.network.safeResult
import app.viewmodel.StateViewModel
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Asks the server to send the validation mail again. Done carries the server's status in
 * [ValidationState.action], which tells the prompt where to go next.
 */
class ValidationViewModel : StateViewModel<ValidationState>(ValidationState.create()) {

    fun resend() {
        // A call while a request is busy is ignored rather than queued.
        if (isBusy()) return
        // A fresh trigger marks this request as the current one. Its result is dropped once a
        // newer request has replaced it.
        val state = updateState {
            it.copy(timestamp = System.currentTimeMillis(), trigger = UUID.randomUUID().toString(), asink = Asink.Loading())
        }
        execute {
            GlobalScope.launch {
                val result = ApiClient.getApi().resendValidation().safeResult()
                // A newer request replaced this one
                if (!isCurrentTrigger(state.trigger)) return@launch
                // Only a successful call sets action. Any other result leaves action as it was and
                // reports a failure.
                when (result) {
                    is Err.Success -> updateState { it.copy(action = result.response.status, asink = Asink.Done()) }
                    else -> updateState { it.copy(asink = Asink.Failure(Error("Network error try again later"))) }
                }
            }
        }
    }
}
