/*
 * Holds the signed-in or anonymous QAccount in a StateStore and saves it with Paper under the key
 * "account". Tokens come from the anonymous auth endpoint or from an AuthResponse passed in.
 * loadAccount restores the saved account, then either re-authenticates anonymously or calls
 * ensureAuthenticated. Each successful account change also loads ChannelManager favorites for that
 * user_id, so channel state follows the account. onStateChanged tells App the account is ready
 * once a Done account is published.
 */
package android.radioparadise.com.core.managers

import android.radioparadise.com.core.api.response.AuthResponse
import android.radioparadise.com.core.app.App
import android.radioparadise.com.core.arch.Asink
import app.api.ApiClient
import auth.AccountLevels
import androidx.lifecycle.LiveData
import io.paperdb.Paper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import network.ApiResult
import network.awaitResult
import store.StateStore

object AccountManager : StateStore<QAccount>(QAccount.createDefault()) {

    fun currentAccount(): QAccount = currentState()

    fun accountLiveData(): LiveData<QAccount> = liveData()

    fun liveAccount(): LiveData<QAccount> = liveData()

    // Anonymous auth; blocks the calling thread until the request completes
    fun anonymousAuth(account: QAccount): QAccount {
        // On success the account is rebuilt from the response. Any other status or result returns
        // the caller's account with only asink changed to Failure, so its earlier fields stay in
        // place.
        return when (val result = runBlocking(Dispatchers.IO) {
            awaitResult(ApiClient.api.anonymous())
        }) {
            is ApiResult.Success -> {
                val response = result.data
                if (response.status == "success") {
                    // A null displayName becomes an empty string, and the level string is parsed
                    // with toInt, which throws on non-numeric text.
                    QAccount(
                        user_id = response.user_id,
                        email = response.email,
                        displayName = response.displayName ?: "",
                        token = response.token,
                        level = response.level.toInt(),
                        refreshToken = response.refreshToken,
                        lastUpdated = System.currentTimeMillis(),
                        asink = Asink.Done()
                    )
                } else account.copy(asink = Asink.Failure(Error("anon auth failed")))
            }
            else -> account.copy(asink = Asink.Failure(Error("anon auth failed")))

        }
    }

    fun refreshAfter(delayInMillis: Long = 0) {
        // The optional delay runs inside the IO coroutine, so the caller never waits for it.
        launch(Dispatchers.IO) {
            delay(delayInMillis)
            // The state becomes Loading before the network call, so observers can see the refresh
            // in progress.
            var newAccount = updateState { s -> s.copy(asink = Asink.Loading()) }
            if (newAccount.asink !is Asink.Done) {
                newAccount = anonymousAuth(newAccount)
            }
            // fetchFavorites blocks until the channel request finishes, so favorites are updated
            // before the new account is published.
            ChannelManager.fetchFavorites(newAccount.user_id)
            setState(newAccount)
        }
    }

    fun onAuthResponse(authResponse: AuthResponse) {
        val newAccount = QAccount(
            user_id = authResponse.user_id,
            email = authResponse.email,
            displayName = authResponse.displayName ?: "",
            token = authResponse.token,
            level = authResponse.level.toInt(),
            refreshToken = authResponse.refreshToken,
            lastUpdated = System.currentTimeMillis(),
            asink = Asink.Done()
        )

        // The account is saved before the state is updated, so a restart will restore the same
        // account observers receive.
        Paper.book().write("account", newAccount)
        updateState { newAccount }
        ChannelManager.refreshFavorites(newAccount.user_id)
    }

    fun loadAccount() = runAsync {
        val account = try {
            // A missing or unreadable saved record falls back to the default account instead of
            // failing the load.
            Paper.book().read("account", QAccount.createDefault())
        } catch (e: Exception) {
            QAccount.createDefault()
        }

        setState(account!!)

        // A saved account whose auth never completed, or whose level is -1, gets a fresh anonymous
        // auth. Any other account goes through ensureAuthenticated.
        if (account.asink !is Asink.Done || account.level == -1) {
            val newAccount = anonymousAuth(account)
            Paper.book().write("account", newAccount)
            ChannelManager.fetchFavorites(newAccount.user_id)
            setState(newAccount)
        } else {


            ensureAuthenticated()
        }
    }

    fun hasPremiumLevel(): Boolean {
        return (currentState()).level >= AccountLevels.premiumLevel()
    }

    fun hasBasicLevel(): Boolean {
        return (currentState()).level >= AccountLevels.basicLevel()
    }

    fun resetAccount() {
        val old = currentState()

        // copy keeps the old email and token and clears only the listed fields. The level drops to
        // the anonymous level and asink is marked Done.
        val newAccount = old.copy(user_id = "", displayName = "", level = AccountLevels.anonymousLevel(),
            refreshToken = "", lastUpdated = System.currentTimeMillis(), asink = Asink.Done()
        )
        Paper.book().write("account", newAccount)
        updateState { newAccount }
        // With no argument, favorites are fetched for user_id "0".
        ChannelManager.refreshFavorites()
    }

    /**
     * Only a Done result is saved, published and used to fetch favorites. On failure the state is
     * unchanged and the failed account is just returned.
     */
    fun ensureAuthenticated(): QAccount {
        val account = anonymousAuth(currentState())
        if (account.asink is Asink.Done) {
            Paper.book().write("account", account)
            ChannelManager.fetchFavorites(account.user_id)
            setState(account)
        }

        return account
    }

    override fun onStateChanged(state: QAccount) {
        super.onStateChanged(state)

        // Readiness is only ever set to true here; it is never reset to false.
        if (state.asink is Asink.Done) {
            App.setAccountReady(true)
        }
    }
}
