package account

import android.radioparadise.com.core.managers.AccountManager
import android.radioparadise.com.core.arch.Asink
import app.api.ApiClient
import app.util2.UserAgent
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import server.ApiServer
import testing.AccountFixtures.logIn
import testing.AccountFixtures.newAccount
import testing.AppTestRunner
import java.net.InetSocketAddress

/** The API client: the session cookie and user agent on every request, answers read into the app's models. */
@RunWith(AppTestRunner::class)
class ApiClientTest {

    /** The server knows the account only from the Cookie header; its answer comes back as the app's account. */
    @Test fun clientSendsTheSessionAndReadsTheAnswerIntoTheAccount() {
        val email = newAccount()
        logIn(email)
        val user = ApiServer.shared.user(email)!!
        val account = AccountManager.ensureAuthenticated()
        assertTrue(account.asink is Asink.Done)
        // The account read from the server must match the stored user field by field, and the
        // fetch must have finished.
        assertEquals(listOf(user.id, email, user.displayName, user.token, 3), listOf(account.user_id, account.email, account.displayName, account.token, account.level))

        val headers = HashMap<String, String>()
        // Port 0 lets the system pick a free port. The probe only records the request's headers
        // and answers 204 with no body (length -1).
        val probe = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Names are lowercased so lookups by "user-agent" and "cookie" work whatever case the
        // header map keeps; only the first value of each is kept.
        probe.createContext("/") { ex -> ex.requestHeaders.forEach { (k, v) -> headers[k.lowercase()] = v.first() }; ex.sendResponseHeaders(204, -1); ex.close() }
        probe.start()
        try {
            ApiClient.api.fetchUrl("http://127.0.0.1:${probe.address.port}/probe").execute()
            assertEquals(UserAgent.getUrlConnectionUserAgent(), headers["user-agent"])
            // The trailing ';' makes the id match whole, so an id of 1 is not taken from a cookie
            // holding 12.
            assertTrue(headers["cookie"]!!.contains("C_user_id=${user.id};"))
            assertTrue(headers["cookie"]!!.contains("C_passwd=${user.token};"))

            // A full URL on another host (as a cover URL from an answer) gets no session cookie.
            headers.clear()
            // Same machine and port under another host name, so the client treats it as a
            // different host.
            ApiClient.api.fetchUrl("http://localhost:${probe.address.port}/probe").execute()
            assertEquals(UserAgent.getUrlConnectionUserAgent(), headers["user-agent"])
            assertEquals(null, headers["cookie"])
        } finally {
            probe.stop(0)
        }
    }
}
