package C6

import network.ApiResult
import network.executeResult
import retrofit2.Call

/** [ApiResult] as the register screen reads it: [a_2] no connection, [b_3] HTTP error, [c_2] body. */
sealed class b_2<out T> {
    class a_2(val exception: Throwable) : b_2<Nothing>()
    class b_3(val code: Int) : b_2<Nothing>()
    class c_2<out T>(private val body: T) : b_2<T>() {
        fun b(): T = body
    }
}

/** Runs the call on the calling thread. */
fun <T> Call<T>.b(): b_2<T> = when (val r = executeResult(this)) {
    is ApiResult.Success -> b_2.c_2(r.data)
    is ApiResult.NetworkError -> b_2.a_2(r.exception)
    is ApiResult.HttpError -> b_2.b_3(r.code)
}
