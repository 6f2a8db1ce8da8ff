// Replacement for the Android networking library (com.androidnetworking): callback of getAsJSONArray.
package com.androidnetworking.interfaces

import com.androidnetworking.error.ANError
import org.json.JSONArray

interface JSONArrayRequestListener {
    fun onResponse(response: JSONArray?)

    fun onError(error: ANError)
}
