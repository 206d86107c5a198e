/*
 * Checks the app's start in three ways. A clean start authenticates anonymously, loads the channel
 * list and becomes ready. A first start copies the older default preferences into UserPrefs and
 * leaves them alone on a later start. A start with a stored signed-in account keeps that account
 * and takes its level from the server.
 */
package startup

import android.radioparadise.com.core.app.App
import android.radioparadise.com.core.arch.Asink
import android.radioparadise.com.core.data.UserPrefs
import android.radioparadise.com.core.managers.AccountManager
import android.radioparadise.com.core.managers.ChannelManager
import android.radioparadise.com.core.managers.ChannelState
import android.radioparadise.com.core.managers.QAccount
import android.radioparadise.com.core.workers.CacheManager
import androidx.preference.PreferenceManager
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import server.ApiServer
import testing.AccountFixtures.PASSWORD
import testing.AppTestRunner
import testing.startApp
import testing.waitFor
import java.net.URL
import java.util.UUID

/** The app's start: App → StartupService → backgroundStartup → updateDb → AccountManager.loadAccount → ready. */
@RunWith(AppTestRunner::class)
class StartupTest {

    @Test
    fun startAuthenticatesAnonymouslyLoadsChannelsAndBecomesReady() {
        val before = ApiServer.shared.requests.size
        // ChannelManager and App.ReadyForCommands are static and still hold an earlier test's
        // state, so both are reset before this start.
        ChannelManager.setState(ChannelState.createDefault())
        App.ReadyForCommands = false

        startApp()

        val account = AccountManager.currentAccount()
        assertTrue(account.asink is Asink.Done)
        // The anonymous account is user 0 at level 0, and the same id is stored in Paper under
        // "account".
        assertEquals("0", account.user_id)
        assertEquals(0, account.level)
        assertEquals("0", Paper.book().read<QAccount>("account")!!.user_id)
        val sent = ApiServer.shared.requests.drop(before)
        assertTrue(sent.toString(), sent.any { it.startsWith("GET /api/auth") })
        assertTrue(ChannelManager.getChannelList().map { it.name }.containsAll(listOf("Main Mix", "Mellow Mix", "Rock Mix")))
        assertTrue(App.isReady())
    }

    @Test
    fun firstStartMigratesOldDefaultPrefsOnce() {
        val app = RuntimeEnvironment.getApplication()
        val old = PreferenceManager.getDefaultSharedPreferences(app)
        // commit writes synchronously, so these values are stored before the start reads them.
        old.edit().putBoolean("pref_autoplay", true).putBoolean("pref_ken_burns_effect", false)
            .putBoolean("pref_mobiledata", false).commit()

        startApp()

        assertEquals(1, UserPrefs.version)
        assertTrue(UserPrefs.autoplay)
        assertFalse(UserPrefs.kenBurns)
        // pref_mobiledata false shows up as data_usage 0 in the offline cache settings.
        assertEquals(0, CacheManager.readState().cacheSettings.data_usage)

        // A later start leaves the migrated values alone.
        old.edit().putBoolean("pref_autoplay", false).commit()
        // This second run sees version 1 and keeps autoplay true, although the old preference is
        // now false.
        App.instance.updateDb()
        assertTrue(UserPrefs.autoplay)
    }

    @Test
    fun signedInAccountIsKeptOnTheNextStart() {
        val email = "start-" + UUID.randomUUID() + "@example.com"
        // Registers through a plain HTTP GET to the replacement server; reading the body completes
        // the request.
        val url = ApiServer.shared.baseUrl + "siteapi.php?file=auth::register&email=$email&password=$PASSWORD"
        URL(url).openConnection().inputStream.use { it.readBytes() }
        val user = ApiServer.shared.user(email)!!
        // With version 1, this start does not migrate preferences.
        UserPrefs.version = 1 // not the first start
        Paper.book().write("account", QAccount(user_id = user.id, email = email, token = user.token, level = 1, asink = Asink.Done()))

        startApp()

        // The server confirms the stored session and sends the account's current level.
        assertTrue(waitFor { AccountManager.currentAccount().level == 2 })
        assertEquals(user.id, AccountManager.currentAccount().user_id)
    }
}
