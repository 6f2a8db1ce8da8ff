// Replacement for the Android networking library (com.androidnetworking): one built request, run
// synchronously (executeForObject) or in the background (getAsJSONArray) through OkHttp.
package com.androidnetworking.common

import android.os.Handler
import android.os.Looper
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONArrayRequestListener
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException

class ANRequest private constructor(private val request: Request) {

    class Builder internal constructor(private val method: String, private val url: String) {
        private val headers = LinkedHashMap<String, String>()
        private var file: File? = null
        private var json: JSONObject? = null
        private var contentType: String? = null

        fun addHeaders(key: String, value: String) = apply { headers[key] = value }

        fun addFileBody(file: File) = apply { this.file = file }

        fun addJSONObjectBody(body: JSONObject) = apply { json = body }

        fun setContentType(contentType: String) = apply { this.contentType = contentType }

        // Requests run as soon as they are executed; the priority changes nothing here.
        fun setPriority(priority: Priority) = this

        fun build(): ANRequest {
            val body: RequestBody? = file?.asRequestBody((contentType ?: "application/octet-stream").toMediaType())
                ?: json?.toString()?.toRequestBody((contentType ?: "application/json").toMediaType())
            val builder = Request.Builder().url(url).method(method, body)
            headers.forEach { (key, value) -> builder.header(key, value) }
            return ANRequest(builder.build())
        }
    }

    /** Runs the request on the calling thread and maps a 2xx JSON body to [type] with Gson. */
    fun <T> executeForObject(type: Class<T>): ANResponse<T> {
        val response = try {
            AndroidNetworking.client.newCall(request).execute()
        } catch (e: IOException) {
            // On a connection failure the detail is the exception text; the library itself reports
            // "connectionError" with error code 0.
            return ANResponse(null, ANError(0, null, e.toString()), null)
        }
        val body = response.use { it.body?.string() }
        if (!response.isSuccessful) {
            // The detail reads "HTTP" and the status, where the library reports
            // "responseFromServerError", so callers matching on the detail text see a different
            // string.
            return ANResponse(null, ANError(response.code, body, "HTTP ${response.code}"), response)
        }
        return try {
            ANResponse(Gson().fromJson(body, type), null, response)
        } catch (e: Exception) {
            // A body Gson cannot map gives "parse error:" and the exception, where the library
            // reports "parseError".
            ANResponse(null, ANError(response.code, body, "parse error: $e"), response)
        }
    }

    /** Runs the request in the background; the listener is called on the main thread. */
    fun getAsJSONArray(listener: JSONArrayRequestListener) {
        val main = Handler(Looper.getMainLooper())
        AndroidNetworking.client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                main.post { listener.onError(ANError(0, null, e.toString())) }
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.use { it.body?.string() }
                if (!response.isSuccessful) {
                    main.post { listener.onError(ANError(response.code, body, "HTTP ${response.code}")) }
                    return
                }
                try {
                    val array = JSONArray(body ?: "")
                    main.post { listener.onResponse(array) }
                } catch (e: JSONException) {
                    main.post { listener.onError(ANError(response.code, body, "parse error: $e")) }
                }
            }
        })
    }
}
