// Replacement for Cloud Firestore (com.google.firebase.firestore), not served by any registry: keeps each written
// document in memory (documents, by path, readable by tests) and in telemetry.jsonl under the app's files
// directory. Writes complete at once, as real play-services Tasks.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.LocalRecords
import org.json.JSONObject
import java.util.Collections
import java.util.UUID

class FirebaseFirestore private constructor() {

    val documents: MutableMap<String, Map<String, Any>> = Collections.synchronizedMap(LinkedHashMap())

    fun collection(path: String) = CollectionReference(this, path)

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance() = instance
    }
}

class CollectionReference internal constructor(private val firestore: FirebaseFirestore, val path: String) {

    fun document(id: String) = DocumentReference(firestore, "$path/$id")

    /** A new document with a generated id. */
    fun document() = document(UUID.randomUUID().toString().replace("-", ""))
}

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, val path: String) {

    fun collection(name: String) = CollectionReference(firestore, "$path/$name")

    fun set(data: Map<String, Any>): Task<Void> {
        firestore.documents[path] = HashMap(data)
        LocalRecords.append(JSONObject().put("type", "document").put("path", path).put("data", JSONObject(data)))
        return Tasks.forResult(null)
    }
}
