/*
 * Suspends on a Retrofit Call and returns its ApiResult through awaitResult.
 */
package result

import network.ApiResult
import network.awaitResult
import retrofit2.Call

suspend fun <T> await(call: Call<T>): ApiResult<T> = awaitResult(call)
