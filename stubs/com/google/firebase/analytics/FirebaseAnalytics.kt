// Replacement for Firebase Analytics (com.google.firebase.analytics): keeps each logged event in memory
// (events, readable by tests) and in telemetry.jsonl under the app's files directory.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.LocalRecords
import org.json.JSONObject
import java.util.Collections

class FirebaseAnalytics private constructor(private val context: Context) {

    val events: MutableList<Pair<String, Bundle?>> = Collections.synchronizedList(ArrayList())

    fun logEvent(name: String, params: Bundle?) {
        events.add(Pair(name, params))
        val json = JSONObject()
        params?.keySet()?.forEach { json.put(it, params.get(it)) }
        LocalRecords.append(JSONObject().put("type", "event").put("name", name).put("params", json), context)
    }

    companion object {
        private var instance: FirebaseAnalytics? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): FirebaseAnalytics =
            instance ?: FirebaseAnalytics(context.applicationContext ?: context).also { instance = it }
    }
}
