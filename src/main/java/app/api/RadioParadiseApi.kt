/*
 * Declares the Retrofit service that ApiClient builds; each method maps to one GET or POST and
 * returns an unexecuted Call, which the caller runs, for example through executeResult in
 * RegisterViewModel. Paths without a leading slash resolve against the base URL from
 * ApiClient.baseUrl(). Defaults that call PlayerIds or ChannelManager are evaluated on every
 * Kotlin call, so the query carries the values current at that moment. Every request passes
 * through ApiClient's interceptor, which adds the User-Agent header and, for the API host only,
 * the session cookie.
 */
package app.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url
import okhttp3.ResponseBody
import android.radioparadise.com.core.api.payload.PostCommentPayload
import android.radioparadise.com.core.api.response.AuthResponse
import android.radioparadise.com.core.api.response.CacheResponse
import android.radioparadise.com.core.api.response.GenericImagesResponse
import android.radioparadise.com.core.api.response.ListChanCountFavs
import android.radioparadise.com.core.api.response.NowPlayingResponse
import android.radioparadise.com.core.api.response.PlayResponse
import android.radioparadise.com.core.api.response.ResendValidationResponse
import android.radioparadise.com.core.api.response.SongData
import android.radioparadise.com.core.api.response.SyncResponse
import android.radioparadise.com.core.managers.ChannelManager
import app.player.PlayerIds
import retrofit2.Call

/**
 * Methods are grouped by feature; a Call can be executed only once, so a retry needs a fresh call
 * to the method.
 */
interface RadioParadiseApi {

    // ---- nowplaying / playlist ----

    @GET("api/nowplaying_list")
    fun nowPlayingList(
        @Query("list_offset") list_offset: Int,
        @Query("chan") chan: Int
    ): Call<NowPlayingResponse>

    /** [event], [elapsed] and [channel] are left out of the query when null. */
    @GET("api/play")
    fun play(
        @Query("event") event: Long? = null,
        @Query("elapsed") elapsed: Int? = null,
        @Query("bitrate") quality: Int,
        @Query("action") request: String,
        @Query("logged_in") loggedIn: Boolean,
        @Query("player_id") player_id: String = PlayerIds.instance.playerId(),
        @Query("info") info: String = "true",
        @Query("chan") channel: Int? = null,
        @Query("option_99_cutoff") fav_cutoff: String = ChannelManager.computeFavsCutoff()
    ): Call<PlayResponse>

    // ---- sync ----

    @GET("api/sync")
    fun getSync(): Call<SyncResponse>

    // ---- cache / favourites / rating ----

    @GET("api/cache")
    fun get_cache(
        @Query("automatic_downloads_version") automatic_downloads_version: Int = 2,
        @Query("chan") chan: Int,
        @Query("bitrate") bitrate: Int,
        @Query("length") length: Int,
        @Query("info") info: String = "true",
        @Query("max") max: Long,
        @Query("option_99_cutoff") fav_cutoff: String = ChannelManager.computeFavsCutoff()
    ): Call<CacheResponse>

    /**
     * Unless the caller passes them, user_id is sent as "0" and ver as 2.
     */
    @GET("api/list_chan_favscount")
    fun listChanFavsCount(
        @Query("user_id") user_id: String = "0",
        @Query("ver") ver: Int = 2
    ): Call<ListChanCountFavs>

    /**
     * The caller gets no parsed body; only the call's outcome matters.
     */
    @GET("api/update_chan_99_cutoff")
    fun updateChan99Cutoff(@Query("chan_99_cutoff") chan_99_cutoff: Int): Call<Unit>

    /**
     * The leading slash makes Retrofit resolve this path from the host root and drop any path in
     * the base URL; with the default base URL the result is the same.
     */
    @GET("/api/papi_rating")
    fun rateSong(
        @Query("song_id") song_id: String,
        @Query("rating") rating: String
    ): Call<Void>

    // ---- auth ----

    @GET("api/auth")
    fun anonymous(): Call<AuthResponse>

    /**
     * Uses the same endpoint as anonymous(), but sends the credentials as the username and passwd
     * query parameters.
     */
    @GET("api/auth")
    fun login(
        @Query("username") username: String,
        @Query("passwd") password: String
    ): Call<AuthResponse>

    /**
     * The fixed file parameter in the path is kept, and email and password are appended as more
     * query parameters; the reply is parsed as AuthResponse, like login.
     */
    @GET("siteapi.php?file=auth::register")
    fun register(
        @Query("email") email: String,
        @Query("password") password: String
    ): Call<AuthResponse>

    /**
     * Takes no parameters, so the request carries only what the interceptor adds, including the
     * session cookie.
     */
    @GET("siteapi.php?file=account::resend-validation")
    fun resendValidation(): Call<ResendValidationResponse>

    // ---- song data / comments ----

    @GET("api/papi_info")
    fun getSongData(
        @Query("song_id") song_id: String,
        @Query("comments_num") commentsNum: Int = 0
    ): Call<SongData>

    /**
     * The payload is serialized to JSON by the Moshi converter; with the type Any, Moshi turns the
     * reply into plain maps, lists, strings, numbers and booleans.
     */
    @POST("siteapi.php?file=comments::post&action=insert")
    fun postComment(
        @Query("song_id") song_id: String,
        @Body body: PostCommentPayload
    ): Call<Any>

    // ---- pause / history / generic ----

    @GET("api/update_pause")
    fun updatePause(
        @Query("pause") pause: Long,
        @Query("player_id") player_id: String,
        @Query("event") event: Long,
        @Query("chan") chan: Int
    ): Call<Unit>

    /**
     * All six parameters are required, so each history update names the song, channel, source,
     * player, event and relative time.
     */
    @GET("api/update_history")
    fun updateHistory(
        @Query("song_id") song_id: String,
        @Query("chan") chan: Int,
        @Query("source") source: String,
        @Query("player_id") player_id: String,
        @Query("event") event: Long,
        @Query("time_relative") time_relative: Long
    ): Call<Unit>

    /**
     * Takes no parameters and returns the image list parsed as GenericImagesResponse.
     */
    @GET("api/generic_images")
    fun genericImages(): Call<GenericImagesResponse>

    /**
     * The given absolute URL replaces the base URL; the interceptor then adds the cookie only if
     * its host matches the API host, and the raw body is returned without conversion.
     */
    @GET
    fun fetchUrl(@Url url: String): Call<ResponseBody>
}
