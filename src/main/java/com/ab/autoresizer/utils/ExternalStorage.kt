package com.ab.autoresizer.utils

import android.content.Context
import android.os.Environment
import java.io.File

object ExternalStorage {

    /**
     * The root of every mounted storage: index 0 the primary storage, then removable ones such as
     * the SD card. A removable root is the app's external files folder there less its
     * "/Android/data/..." part; a storage that is not mounted gives no entry.
     */
    @Suppress("DEPRECATION")
    fun getAllStorage(context: Context): List<File> {
        val removable = context.getExternalFilesDirs(null)
            .drop(1)
            .filterNotNull()
            .map { File(it.path.substringBefore("/Android/data/")) }
        return listOf(Environment.getExternalStorageDirectory()) + removable
    }
}
