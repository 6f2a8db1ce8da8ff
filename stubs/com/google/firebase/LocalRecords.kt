// Replacement for Firebase's servers (analytics, crashlytics, firestore), which are not had here: appends each
// record as one JSON line to telemetry.jsonl under the app's files directory.
package com.google.firebase

import android.content.Context
import org.json.JSONObject
import java.io.File

internal object LocalRecords {

    @Synchronized
    fun append(record: JSONObject, context: Context? = null) {
        val dir = (context ?: currentApplication())?.filesDir ?: return
        File(dir, "telemetry.jsonl").appendText(record.put("time", System.currentTimeMillis()).toString() + "\n")
    }

    // The SDKs' getInstance() takes no context; the running application is the one they would report for.
    private fun currentApplication(): Context? = try {
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context?
    } catch (e: Exception) {
        null
    }
}
