/*
 * Wraps Retrofit calls in suspending helpers that go through awaitResult. safeResult then maps
 * each ApiResult case onto the Err shape the login screen reads, keeping only the status code of
 * an HTTP error.
 */
package app.network

import network.ApiResult
import network.awaitResult
import retrofit2.Call

suspend fun <T> safeCall(call: Call<T>): ApiResult<T> = awaitResult(call)

/** [ApiResult] as the login screen reads it. */
sealed class Err<out T> {
    class Success<out T>(val response: T) : Err<T>()
    class GenericError(val code: Int) : Err<Nothing>()
    class NetworkError(val exception: Throwable) : Err<Nothing>()
}

suspend fun <T> Call<T>.safeResult(): Err<T> = when (val r = awaitResult(this)) {
    is ApiResult.Success -> Err.Success(r.data)
    is ApiResult.HttpError -> Err.GenericError(r.code)
    is ApiResult.NetworkError -> Err.NetworkError(r.exception)
}
