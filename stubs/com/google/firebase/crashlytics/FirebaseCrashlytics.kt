// Replacement for Firebase Crashlytics (com.google.firebase.crashlytics): keeps each recorded exception in memory
// (exceptions, readable by tests) and in telemetry.jsonl under the app's files directory.
package com.google.firebase.crashlytics

import android.util.Log
import com.google.firebase.LocalRecords
import org.json.JSONObject
import java.util.Collections

class FirebaseCrashlytics private constructor() {

    val exceptions: MutableList<Throwable> = Collections.synchronizedList(ArrayList())

    fun recordException(throwable: Throwable) {
        exceptions.add(throwable)
        LocalRecords.append(JSONObject().put("type", "exception").put("exception", Log.getStackTraceString(throwable)))
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance() = instance
    }
}
