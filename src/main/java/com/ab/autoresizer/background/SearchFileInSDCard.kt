package com.ab.autoresizer.background

import android.content.Context
import android.net.Uri

import androidx.documentfile.provider.DocumentFile

import com.ab.autoresizer.activities.SettingsActivity

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import java.util.Collections

/**
 * The most recent match is kept here and returned by start.
 */
object SearchFileInSDCard {
    var orignalDocument: DocumentFile? = null

    /**
     * Uses the tree root when it is itself named DCIM, otherwise its DCIM child, compared
     * case-insensitively. Throws if neither exists.
     */
    val sdDCIM : (Context) -> DocumentFile = { context ->
        var dcim = DocumentFile.fromTreeUri(context, Uri.parse(SettingsActivity.sdCardPath))!!
        if(dcim.name.equals("DCIM",true)) dcim else dcim.listFiles().find { doc->doc.name.equals("DCIM",true)}!!
    }
    // Filled from several IO threads at once
    val tasks: MutableList<Deferred<Any>> = Collections.synchronizedList(ArrayList())

    // Descends into directories, or remembers the file if its name matches.
    suspend fun checkDocument(context: Context, documentFile: DocumentFile,name:String) {
        if (documentFile.isDirectory) {
            searchDirectory(context,documentFile,name)
        } else if (documentFile.isFile && documentFile.name == name) {
            orignalDocument = documentFile
        }

    }

    // Checks every child of the directory in its own task on the IO dispatcher.
    suspend fun searchDirectory(context: Context, documentFile: DocumentFile,name:String) {
        withContext(Dispatchers.IO){
        documentFile.listFiles().forEach { f ->
            tasks.add(async { checkDocument(context, f,name) })
        }
        }
    }

    /**
     * When several files share the name, the one returned depends on which task assigns last.
     */
    suspend fun start(context: Context,name:String): DocumentFile? {
        // Each search starts with no match and no tasks of an earlier one
        orignalDocument = null
        tasks.clear()
        val dcim = sdDCIM(context)
        searchDirectory(context,dcim,name)
        // Nested directories add their own tasks, so the result is read only after every collected
        // task has finished.
        tasks.forEach { t ->
            t.await()
        }
        return orignalDocument
    }
}
