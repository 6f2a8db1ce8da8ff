/*
 * Builds one Dropbox request config on first use, with client identifier AutoResizer and an OkHttp
 * requestor, and hands that same instance to every caller.
 */
package com.ab.autoresizer.dropbox

import com.dropbox.core.DbxRequestConfig
import com.dropbox.core.http.OkHttp3Requestor
import okhttp3.OkHttpClient

object DbxRequestConfigFactory {

    // HTTPS through OkHttp with the system's trusted certificates.
    private val config by lazy {
        DbxRequestConfig.newBuilder("AutoResizer")
            .withHttpRequestor(OkHttp3Requestor(OkHttpClient()))
            .build()
    }

    fun getRequestConfig(): DbxRequestConfig = config
}
