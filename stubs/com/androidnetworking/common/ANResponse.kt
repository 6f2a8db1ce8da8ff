// Replacement for the Android networking library (com.androidnetworking): the outcome of a
// synchronous request, either a parsed result or an ANError.
package com.androidnetworking.common

import com.androidnetworking.error.ANError
import okhttp3.Response

class ANResponse<T> internal constructor(
    val result: T?,
    private val anError: ANError?,
    private val response: Response?
) {
    val isSuccess: Boolean
        get() = anError == null

    val error: ANError
        get() = checkNotNull(anError) { "the request succeeded" }

    /** The HTTP reply; absent only when no reply came (connection error). */
    val okHttpResponse: HttpReply
        get() = HttpReply(checkNotNull(response) { "no HTTP reply: ${error.errorDetail}" })

    /** Exposes the status as code(), as callers read it. */
    class HttpReply internal constructor(private val response: Response) {
        fun code(): Int = response.code
    }
}
