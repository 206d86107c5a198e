package network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Call
import java.io.IOException

/** Outcome of one API call: the body, an HTTP error, or a failure to reach the server. */
sealed class ApiResult<out T> {
    data class Success<out T>(val data: T) : ApiResult<T>() {
        val value: T get() = data
    }

    data class HttpError(val code: Int, val message: String) : ApiResult<Nothing>()

    data class NetworkError(val exception: Throwable) : ApiResult<Nothing>()
}

/** Runs the call on the calling thread. */
fun <T> executeResult(call: Call<T>): ApiResult<T> {
    return try {
        val response = call.execute()
        @Suppress("UNCHECKED_CAST")
        if (response.isSuccessful) ApiResult.Success(response.body() as T)
        else ApiResult.HttpError(response.code(), response.message())
    } catch (e: IOException) {
        ApiResult.NetworkError(e)
    } catch (e: RuntimeException) {
        ApiResult.NetworkError(e)
    }
}

/**
 * Moves the blocking execute onto Dispatchers.IO, so callers on the main thread can suspend here.
 */
suspend fun <T> awaitResult(call: Call<T>): ApiResult<T> = withContext(Dispatchers.IO) { executeResult(call) }
