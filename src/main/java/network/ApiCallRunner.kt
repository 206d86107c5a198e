/*
 * Object-style entry to awaitResult, which runs a Retrofit call on the IO dispatcher.
 */
package network

import retrofit2.Call

object ApiCallRunner {
    suspend fun <T> execute(call: Call<T>): ApiResult<T> = awaitResult(call)
}
