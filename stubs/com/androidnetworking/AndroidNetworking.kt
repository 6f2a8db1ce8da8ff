// Replacement for the Android networking library (com.androidnetworking), not served by any registry:
// the request builders the app calls, sending real HTTP through OkHttp.
package com.androidnetworking

import android.content.Context
import com.androidnetworking.common.ANRequest
import okhttp3.OkHttpClient

object AndroidNetworking {

    internal val client: OkHttpClient by lazy { OkHttpClient() }

    @JvmStatic
    fun initialize(context: Context) {
        client
    }

    @JvmStatic
    fun get(url: String) = ANRequest.Builder("GET", url)

    @JvmStatic
    fun put(url: String) = ANRequest.Builder("PUT", url)

    @JvmStatic
    fun post(url: String) = ANRequest.Builder("POST", url)
}
