package C6

import network.ApiResult
import network.executeResult
import retrofit2.Call

/** [ApiResult] as the register screen reads it: [NoConnection], [HttpError] or the [Success] body. */
sealed class CallResult<out T> {
    class NoConnection(val exception: Throwable) : CallResult<Nothing>()
    class HttpError(val code: Int) : CallResult<Nothing>()
    class Success<out T>(private val body: T) : CallResult<T>() {
        fun body(): T = body
    }
}

/** Runs the call on the calling thread. */
fun <T> Call<T>.callResult(): CallResult<T> = when (val r = executeResult(this)) {
    is ApiResult.Success -> CallResult.Success(r.data)
    is ApiResult.NetworkError -> CallResult.NoConnection(r.exception)
    is ApiResult.HttpError -> CallResult.HttpError(r.code)
}
