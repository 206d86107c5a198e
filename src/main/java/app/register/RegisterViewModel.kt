package app.register

import C6.b
import C6.b_2
import android.radioparadise.com.core.arch.Asink
import android.radioparadise.com.core.managers.AccountManager
import app.api.ApiClient
import app.viewmodel.BaseViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.UUID

class RegisterViewModel : BaseViewModel<RegisterState>(
    RegisterState.createInitialState()
) {

    fun register(email: String, password: String) {
        if (isBusy()) return
        setState { state ->
            state.copy(timestamp = System.currentTimeMillis(), trigger = UUID.randomUUID().toString(), asink = Asink.Loading())
        }

        perform {
            GlobalScope.launch(Dispatchers.IO) {
                val state = currentState() as RegisterState
                val response = ApiClient.getApi().register(email, password).b()

                // A newer request has replaced this one; drop the result.
                if (!isCurrentTrigger(state.trigger)) return@launch

                when (response) {
                    is b_2.a_2, is b_2.b_3 -> {
                        setState { state ->
                            state.copy(formError = null, asink = Asink.Failure(Error("Network error try again later")))
                        }
                    }
                    is b_2.c_2 -> {
                        val result = response.b()
                        if (result.status == "ok") {
                            setState { state ->
                                state.copy(formError = null, email = result.email, asink = Asink.Done())
                            }
                            AccountManager.onAuthResponse(result)
                        } else {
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
