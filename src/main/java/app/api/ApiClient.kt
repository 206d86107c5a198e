package app.api

import T3.t
import X5.D_2
import X5.w_2
import X5.z_2
import android.radioparadise.com.core.api.response.NullToEmptyStringAdapter
import app.util2.UserAgent
import io.sentry.android.okhttp.SentryOkHttpInterceptor
import io.sentry.android.okhttp.b_2
import z6.E_2
import java.util.concurrent.TimeUnit

/**
 * Single Retrofit client for the API; every request carries the session
 * cookies and the user agent.
 */
object ApiClient {

    private val api: RadioParadiseApi = createApi()

    fun getApi(): RadioParadiseApi = api

    private fun createApi(): RadioParadiseApi {
        val headerInterceptor = w_2 { chain -> addRequestHeaders(chain) }
        val client = z_2.a_2()
            .d(3, TimeUnit.SECONDS)
            .L(10, TimeUnit.SECONDS)
            .V(3, TimeUnit.SECONDS)
            .M(true)
            .a(headerInterceptor)
            .f(true)
            .g(true)
            .a(SentryOkHttpInterceptor())
            .e(b_2())
            .b()

        val retrofit = E_2.b_2()
            .f(client)
            .a(A6.a_2.f(createGson()))
            .c("https://api.radioparadise.com/")
            .d()
        return retrofit.b(RadioParadiseApi::class.java)
    }

    private fun addRequestHeaders(chain: w_2.a_2): D_2 {
        val built = chain.h().i()
            .a("Cookie", SessionCookies.buildCookieHeader())
            .a("User-Agent", UserAgent.getUrlConnectionUserAgent())
            .b()
        return chain.a(built)
    }

    fun createGson(): t {
        return t.a_2()
            .b(NullToEmptyStringAdapter())
            .a(V3.b_2())
            .c()
    }
}
