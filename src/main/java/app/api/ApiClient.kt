package app.api

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.Response
import okhttp3.Interceptor
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import android.radioparadise.com.core.api.response.NullToEmptyStringAdapter
import app.util2.UserAgent
import io.sentry.android.okhttp.SentryOkHttpInterceptor
import io.sentry.android.okhttp.SentryOkHttpEventListener
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Single Retrofit client for the API; every request carries the user agent,
 * and those to the API host the session cookies.
 */
object ApiClient {

    /**
     * Returns this same object, so every caller shares one client.
     */
    val instance: ApiClient get() = this

    /**
     * Built once, on first access to ApiClient, so "api.base.url" must be set before then to take
     * effect.
     */
    val api: RadioParadiseApi = createApi()

    /**
     * Renamed to api() on the JVM because the property already generates getApi(). Both return the
     * same client.
     */
    @JvmName("api") fun getApi(): RadioParadiseApi = api

    /** API base URL: the system property "api.base.url" (tests and local runs), else the live host. */
    fun baseUrl(): String = System.getProperty("api.base.url") ?: "https://api.radioparadise.com/"

    /**
     * Application interceptors run in the order added, so the Sentry interceptor sees the
     * User-Agent and Cookie headers. Connects and writes give up after 3 s, reads after 10 s.
     */
    private fun createApi(): RadioParadiseApi {
        val headerInterceptor = Interceptor { chain -> addRequestHeaders(chain) }
        val client = OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(3, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .addInterceptor(headerInterceptor)
            .followRedirects(true)
            .followSslRedirects(true)
            .addInterceptor(SentryOkHttpInterceptor())
            .eventListener(SentryOkHttpEventListener())
            .build()

        val retrofit = Retrofit.Builder()
            .client(client)
            .addConverterFactory(MoshiConverterFactory.create(createMoshi()))
            .baseUrl(baseUrl())
            .build()
        return retrofit.create(RadioParadiseApi::class.java)
    }

    // The session cookie goes to the API host only, not to other hosts named in full URLs.
    private fun addRequestHeaders(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val built = request.newBuilder()
            .addHeader("User-Agent", UserAgent.getUrlConnectionUserAgent())
        // baseUrl() is read on every request, so the host test follows the current property.
        if (request.url.host == baseUrl().toHttpUrl().host) built.addHeader("Cookie", SessionCookies.buildCookieHeader())
        return chain.proceed(built.build())
    }

    /**
     * Moshi tries adapters in the order added, so NullToEmptyStringAdapter is consulted before the
     * reflective Kotlin factory for the types it handles.
     */
    fun createMoshi(): Moshi {
        return Moshi.Builder()
            .add(NullToEmptyStringAdapter())
            .add(KotlinJsonAdapterFactory())
            .build()
    }
}
