/*
 * Drives sign-in: it reads saved credentials through the Play Services credentials client, runs
 * the login request, and saves the entered credentials after a successful login. Every change to
 * LoginState goes through updateState with one of the small private function objects below, each
 * copying the state with a few fields changed. requestCredentials has to succeed first, because it
 * sets connected and credentialsClient, which saveCredentials depends on. The login request runs
 * in a GlobalScope coroutine and drops its result once its trigger is no longer current.
 */
package app.login

import android.radioparadise.com.core.app.App
import android.radioparadise.com.core.arch.Asink
import android.radioparadise.com.core.managers.AccountManager
import app.api.ApiClient
import app.network.Err
import app.network.safeResult
import app.viewmodel.StateViewModel
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ResolvableApiException
import kotlinx.coroutines.launch
import kotlinx.coroutines.GlobalScope
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.CredentialRequest
import com.google.android.gms.auth.api.credentials.CredentialRequestResponse
import com.google.android.gms.auth.api.credentials.Credentials
import com.google.android.gms.auth.api.credentials.CredentialsClient
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import io.sentry.Sentry
import java.util.UUID

class LoginViewModel : StateViewModel<LoginState>(LoginState.create()) {

  /**
   * Set only by requestCredentials and stays null when Play Services is unavailable, so
   * saveCredentials then does nothing.
   */
  private var credentialsClient: CredentialsClient? = null
  /**
   * Becomes true once Play Services reports SUCCESS and is never set back to false here;
   * saveCredentials checks it first.
   */
  private var connected: Boolean = false

  fun requestCredentials() {
    val googleApi = GoogleApiAvailability.getInstance()
    val code = googleApi.isGooglePlayServicesAvailable(App.instance.applicationContext)
    // Any other availability code skips the request entirely, so no credential is retrieved and no
    // resolvable action is stored.
    if (code == ConnectionResult.SUCCESS) {
      connected = true
      credentialsClient = Credentials.getClient(App.instance.applicationContext)
      val requestCredentialsOptions = CredentialRequest.Builder()
          .setPasswordLoginSupported(true)
          .build()

      // A success with no credential ends quietly. Among failures, only resolvable ones are kept in
      // state as a resolvable action, and all others are dropped.
      credentialsClient!!.request(requestCredentialsOptions).addOnCompleteListener(object: OnCompleteListener<CredentialRequestResponse> {
        override fun onComplete(task: Task<CredentialRequestResponse>) {
          if(task.isSuccessful) {
            val credential = task.result?.credential
            if (credential != null) {
              onCredentialRetrieved(credential)
            }
            return
          }

          val e = task.exception
          if(e is ResolvableApiException) {
            updateState(ResolvableActionErrorState(e))
          }
        }
      })
    }
  }

  /**
   * Resets asink to Idle before asking again, so a newly retrieved credential can pass the Idle
   * check in onCredentialRetrieved.
   */
  fun restartCredentials() {
    updateState(ResetAsinkState)
    requestCredentials()
  }

  /**
   * A null id or password becomes an empty string and is then rejected; for example, id "a" with a
   * null password stores nothing. The credential is also dropped unless asink is Idle, so none is
   * stored once a login has started.
   */
  fun onCredentialRetrieved(credential: Credential) {
    execute(object : () -> Unit {
      override fun invoke() {
        // The state is read inside the executed block, so the Idle check sees the state as of when
        // the block runs.
        getState().let { state ->
          val id = credential.id ?: ""
          val password = credential.password ?: ""

          if (password.isNotEmpty() && id.isNotEmpty() && state.asink is Asink.Idle) {
            updateState(SetGooglePasswordLockState(id, password))
          }
        }
      }
    })
  }

  /**
   * Puts the retrieved pair into state; clearCredentialState later sets it back to null.
   */
  private class SetGooglePasswordLockState(private val id: String, private val password: String): (LoginState) -> LoginState {
    override fun invoke(it: LoginState): LoginState {
      return it.copy(googlePasswordLock = GooglePasswordLock(id, password))
    }
  }

  /**
   * Tags a failed credential read with ACTION_READ, while ResolvableErrorState tags a failed save
   * with ACTION_SAVE.
   */
  private class ResolvableActionErrorState(private val e: ResolvableApiException): (LoginState) -> LoginState {
    override fun invoke(it: LoginState): LoginState {
      return it.copy(resolvableApiAction = ResolvableApiAction(e, ResolvableApiAction.ACTION_READ))
    }
  }

  private class ResolvableErrorState(private val e: ResolvableApiException): (LoginState) -> LoginState {
    override fun invoke(it: LoginState): LoginState {
      return it.copy(resolvableApiAction = ResolvableApiAction(e, ResolvableApiAction.ACTION_SAVE))
    }
  }

  private object ResetAsinkState: (LoginState) -> LoginState {
    override fun invoke(it: LoginState): LoginState {
      return it.copy(asink = Asink.Idle())
    }
  }

  /**
   * A fresh trigger marks this attempt as the current one, and LoginRequestAction later compares
   * its captured state's trigger against it.
   */
  private object StartLoginState: (LoginState) -> LoginState {
    override fun invoke(it: LoginState): LoginState {
      val stamp = System.currentTimeMillis()
      val uuid = UUID.randomUUID().toString()
      return it.copy(timestamp = stamp, trigger = uuid, asink = Asink.Loading())
    }
  }

  /**
   * Used when the server answers with any status other than "success".
   */
  private object InvalidLoginState: (LoginState) -> LoginState {
    override fun invoke(it: LoginState): LoginState {
      return it.copy(asink = Asink.Failure(Error("Invalid login")))
    }
  }

  private object ShowSuccessState: (LoginState) -> LoginState {
    override fun invoke(it: LoginState): LoginState {
      return it.copy(asink = Asink.Done())
    }
  }

  private object NetworkFailureState: (LoginState) -> LoginState {
    override fun invoke(it: LoginState): LoginState {
      return it.copy(asink = Asink.Failure(Error("Network error try again later")))
    }
  }

  private object NetworkErrorState: (LoginState) -> LoginState {
    override fun invoke(it: LoginState): LoginState {
      return it.copy(asink = Asink.Failure(Error("Network error try again later")))
    }
  }

  /**
   * Captures the state returned when this login started, so its trigger identifies which attempt
   * the request belongs to.
   */
  private inner class LoginRequestAction(
    private val username: String,
    private val password: String,
    private val state: LoginState
  ) : () -> Unit {
    override fun invoke() {
      GlobalScope.launch {
        // The call and safeResult run before the trigger check, so a replaced attempt still
        // finishes its request but changes no state.
        val response = ApiClient.instance.api.login(username, password)
        val safeResp = response.safeResult()

        // A newer login attempt replaced this one
        if (!isCurrentTrigger(state.trigger)) return@launch

        // Generic and network errors show the same network message; a successful response still
        // counts as invalid unless its status is exactly "success".
        when (safeResp) {
          is Err.GenericError -> updateState(NetworkErrorState)
          is Err.NetworkError -> updateState(NetworkErrorState)
          is Err.Success -> {
            val data = safeResp.response
            if (data.status == "success") {
              // State moves to Done before the account is updated and the credentials are saved.
              updateState(ShowSuccessState)
              AccountManager.onAuthResponse(data)
              saveCredentials(username, password)
            }
            else {
              updateState(InvalidLoginState)
            }
          }
          else -> {
            if (safeResp is Err.NetworkError) {
              Sentry.captureException(safeResp.exception)
            }
            updateState(NetworkFailureState)
          }
        }
      }
    }
  }

  /**
   * Only failed saves with a resolvable exception reach state. Successes and other errors change
   * nothing.
   */
  private fun handleSaveResult(task: Task<Void>) {
    if (!task.isSuccessful) {
      val e = task.exception
      if (e is ResolvableApiException) {
        updateState(ResolvableErrorState(e))
      }
    }
  }

  /**
   * Does nothing unless requestCredentials found Play Services and created the client; the save
   * result is passed to handleSaveResult.
   */
  fun saveCredentials(username: String, password: String) {
    if(connected) {
      credentialsClient?.let {
        val credential = Credential.Builder(username)
            .setPassword(password)
            .build()

        it.save(credential).addOnCompleteListener { f -> handleSaveResult(f) }
      }
    }
  }

  /**
   * Ignored while isBusy is true. Otherwise StartLoginState stamps a new trigger and Loading
   * status, and that resulting state is handed to the request.
   */
  fun login(username: String, password: String) {
    if(isBusy()) return

    val state = updateState(StartLoginState)
    execute(LoginRequestAction(username, password, state))
  }

  fun clearCredentialState() {
    updateState(ClearCredentialState)
  }

  fun clearResolvableAction() {
    updateState(ClearResolvableActionState)
  }

  /**
   * Only googlePasswordLock changes; timestamp, trigger and asink keep their values.
   */
  private object ClearCredentialState: (LoginState) -> LoginState {
    override fun invoke(p1: LoginState): LoginState {
      return p1.copy(googlePasswordLock = null)
    }
  }

  private object ClearResolvableActionState: (LoginState) -> LoginState {
    override fun invoke(p1: LoginState): LoginState {
      return p1.copy(resolvableApiAction = null)
    }
  }
}
