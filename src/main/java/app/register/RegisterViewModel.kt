/*
 * Sends the registration request and turns its outcome into RegisterState. A call first moves the
 * state to Loading with a new trigger, then runs the request on the IO dispatcher. Results whose
 * trigger no longer matches are dropped; otherwise the state becomes Failure for network and HTTP
 * errors, or Done or a form-error Failure, depending on the reply's status.
 */
package app.register

import android.radioparadise.com.core.arch.Asink
import android.radioparadise.com.core.managers.AccountManager
import app.api.ApiClient
import app.viewmodel.BaseViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import network.ApiResult
import network.executeResult
import java.util.UUID

class RegisterViewModel : BaseViewModel<RegisterState>(
    RegisterState.createInitialState()
) {

    fun register(email: String, password: String) {
        // Calls made while isBusy() reports true are ignored, so a second tap during a request
        // does not start another one.
        if (isBusy()) return
        setState { state ->
            state.copy(timestamp = System.currentTimeMillis(), trigger = UUID.randomUUID().toString(), asink = Asink.Loading())
        }

        perform {
            GlobalScope.launch(Dispatchers.IO) {
                // This captures the trigger present when the coroutine starts, which is normally
                // the one set just above, for the staleness check after the request.
                val state = currentState()
                val response = executeResult(ApiClient.getApi().register(email, password))

                // A newer request has replaced this one; drop the result.
                if (!isCurrentTrigger(state.trigger)) return@launch

                when (response) {
                    is ApiResult.NetworkError, is ApiResult.HttpError -> {
                        // Transport and HTTP failures clear any earlier form error and show one
                        // generic message.
                        setState { state ->
                            state.copy(formError = null, asink = Asink.Failure(Error("Network error try again later")))
                        }
                    }
                    is ApiResult.Success -> {
                        val result = response.data
                        // Only the exact status "ok" counts as success; any other value, including
                        // an empty one, is treated as a form error.
                        if (result.status == "ok") {
                            setState { state ->
                                state.copy(formError = null, email = result.email, asink = Asink.Done())
                            }
                            // The state is set to Done before AccountManager receives the reply.
                            AccountManager.onAuthResponse(result)
                        } else {
                            // result.formError is copied as it is; it may be null when the server
                            // sends a non-ok status without form details.
                            setState { state ->
                                state.copy(formError = result.formError, asink = Asink.Failure(Error("form-error")))
                            }
                        }
                    }
                }
            }
        }
    }
}
