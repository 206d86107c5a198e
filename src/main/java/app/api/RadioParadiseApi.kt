package app.api

import B6.a_2
import B6.f_2
import B6.o
import B6.t
import B6.y_2
import X5.E_2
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
import z6.b_2

interface RadioParadiseApi {

    // ---- nowplaying / playlist ----

    @f_2("api/nowplaying_list")
    fun getNowPlaying(
        @t("list_offset") list_offset: Int,
        @t("chan") chan: Int
    ): b_2<NowPlayingResponse>

    /** [event], [elapsed] and [chan] are left out of the query when null. */
    @f_2("api/play")
    fun play(
        @t("event") event: Long? = null,
        @t("elapsed") elapsed: Int? = null,
        @t("bitrate") bitrate: Int,
        @t("action") action: String,
        @t("player_id") player_id: String,
        @t("info") info: String = "true",
        @t("chan") chan: Int? = null,
        @t("option_99_cutoff") fav_cutoff: String = ChannelManager.computeFavsCutoff()
    ): b_2<PlayResponse>

    // ---- sync ----

    @f_2("api/sync")
    fun getSync(): b_2<SyncResponse>

    // ---- cache / favourites / rating ----

    @f_2("api/cache")
    fun get_cache(
        @t("automatic_downloads_version") automatic_downloads_version: Int = 2,
        @t("chan") chan: Int,
        @t("bitrate") bitrate: Int,
        @t("length") length: Int,
        @t("info") info: String = "true",
        @t("max") max: Long,
        @t("option_99_cutoff") fav_cutoff: String = ChannelManager.computeFavsCutoff()
    ): b_2<CacheResponse>

    @f_2("api/list_chan_favscount")
    fun list_chan(
        @t("user_id") user_id: String = "0",
        @t("ver") ver: Int = 2
    ): b_2<ListChanCountFavs>

    @f_2("api/update_chan_99_cutoff")
    fun updateChan99Cutoff(@t("chan_99_cutoff") chan_99_cutoff: Int): b_2<Unit>

    @f_2("/api/papi_rating")
    fun rateSong(
        @t("song_id") song_id: String,
        @t("rating") rating: String
    ): b_2<Void>

    // ---- auth ----

    @f_2("api/auth")
    fun getAuth(): b_2<AuthResponse>

    @f_2("api/auth")
    fun login(
        @t("username") username: String,
        @t("passwd") password: String
    ): b_2<AuthResponse>

    @f_2("siteapi.php?file=auth::register")
    fun register(
        @t("email") username: String,
        @t("password") password: String
    ): b_2<AuthResponse>

    @f_2("siteapi.php?file=account::resend-validation")
    fun resendValidation(): b_2<ResendValidationResponse>

    // ---- song data / comments ----

    @f_2("api/papi_info")
    fun get_songData(
        @t("song_id") song_id: String,
        @t("comments_num") commentsNum: Int = 0
    ): b_2<SongData>

    @o("siteapi.php?file=comments::post&action=insert")
    fun postComment(
        @t("song_id") song_id: String,
        @a_2 body: PostCommentPayload
    ): b_2<Any>

    // ---- pause / history / generic ----

    @f_2("api/update_pause")
    fun updatePause(
        @t("pause") pause: Long,
        @t("player_id") player_id: String,
        @t("event") event: Long,
        @t("chan") chan: Int
    ): b_2<Unit>

    @f_2("api/update_history")
    fun updateHistory(
        @t("song_id") song_id: String,
        @t("chan") chan: Int,
        @t("source") source: String,
        @t("player_id") player_id: String,
        @t("event") event: Long,
        @t("time_relative") time_relative: Long
    ): b_2<Unit>

    @f_2("api/generic_images")
    fun getGenericImages(): b_2<GenericImagesResponse>

    @f_2
    fun fetchUrl(@y_2 url: String): b_2<E_2>
}
