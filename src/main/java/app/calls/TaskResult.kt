package app.calls

import network.ApiResult
import retrofit2.Call

/** [ApiResult] as the task queue reads it: done, retry later (no connection), or failed. */
sealed class TaskResult<out T> {
    class Done<out T>(val data: T) : TaskResult<T>()
    class Retry(val exception: Throwable) : TaskResult<Nothing>()
    class Failure(val code: Int) : TaskResult<Nothing>()
}

/**
 * HTTP errors end as failures; only network errors are retried. The when has no else, so every
 * ApiResult kind must map here.
 */
suspend fun <T> Call<T>.awaitResult(): TaskResult<T> = when (val r = network.awaitResult(this)) {
    is ApiResult.Success -> TaskResult.Done(r.data)
    is ApiResult.NetworkError -> TaskResult.Retry(r.exception)
    is ApiResult.HttpError -> TaskResult.Failure(r.code)
}
