/*
 * Wraps a Drive REST client kept in a mutable singleton field. It finds or creates folders in the
 * Drive root, creates, reads and overwrites plain-text files, uploads image files into a named
 * folder, and lists files. It also reads a local document chosen through the Storage Access
 * Framework. Methods returning a Task hand their work to a single-thread executor, while the
 * folder lookup and the upload methods block the calling thread. mDriveService must be assigned
 * before any Drive call, because each call dereferences it with !!.
 */
package com.ab.autoresizer.google

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns

import androidx.core.util.Pair

import com.ab.autoresizer.database.ImageHelper
import com.ab.autoresizer.database.entities.Image
import com.ab.autoresizer.utils.exceptionLog
import com.ab.autoresizer.utils.isNetworkSettingsOkay
import com.ab.autoresizer.utils.log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.api.client.http.ByteArrayContent
import com.google.api.client.http.FileContent
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File
import com.google.api.services.drive.model.FileList

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.Collections
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * A utility for performing read/write operations on Drive files via the REST API and opening a
 * file picker UI via Storage Access Framework.
 */
@SuppressLint("Recycle")
object GoogleDriveHelper {
    /**
     * Drive Service
     */
    var mDriveService: Drive? = null

    /**
     * Reports whether a Drive client has been assigned, so callers can check before calling
     * methods that would otherwise throw on the !! dereference.
     */
    fun isDriveInitialized(): Boolean {
        return mDriveService != null
    }


    /**
     * One worker thread, so jobs submitted through Tasks.call run strictly one after another in
     * submission order and never overlap.
     */
    private val mExecutor: Executor = Executors.newSingleThreadExecutor()
    var TYPE_PHOTO = "application/vnd.google-apps.photo"
    /**
     * Used both in the folder search query and when creating a folder, so a folder this object
     * creates matches its own later searches.
     */
    var TYPE_FOLDER = "application/vnd.google-apps.folder"

    /**
     * Blocking network I/O on the caller's thread. It pages through Drive for a non-trashed folder
     * named exactly folderName and returns its id, or creates one under root and returns the new
     * id. Errors from Drive propagate to the caller.
     */
    internal fun createFolderIfNotExists(folderName: String?): String {
        // Escape backslashes and quotes so the name stays a single Drive query literal.
        val escapedName = folderName?.replace("\\", "\\\\")?.replace("'", "\\'")
        // A null token requests the first page, and the loop repeats while the server returns a
        // nextPageToken.
        var pageToken: String? = null
        do {
            val result = mDriveService!!.files().list()
                .setQ("mimeType='$TYPE_FOLDER' and name = '$escapedName'")
                .setSpaces("drive")
                .setFields("nextPageToken, files(id, name, trashed)")
                .setPageToken(pageToken)
                .execute()
            if (result != null) {
                for (file in result.files) {
                    // A trashed match is skipped rather than returned, so searching goes on. If
                    // the only folder named "Pics" is trashed, the loop ends and a new "Pics" is
                    // created.
                    if (file.name == folderName) {
                        if (file.trashed) continue
                        return file.id
                    }
                }
            }
            // A null page result also ends the loop.
            pageToken = result?.nextPageToken
        } while (pageToken != null)

        // Create a File containing any metadata changes.
        val metadata = File()
            .setParents(listOf("root"))
            .setMimeType(TYPE_FOLDER)
            .setName(folderName)

        // Create the folder in the root folder using the Drive REST API.
        val googleFile = mDriveService!!.files().create(metadata)
            .execute()
            ?: throw IOException("Null result when requesting file creation.")
        return googleFile.id

    }

    /**
     * Runs the same lookup-or-create on the executor and delivers the folder id through the Task.
     */
    fun createFolderIfNotExistsAsync(folderName: String?): Task<String> {
        return Tasks.call(
            mExecutor
        ) { createFolderIfNotExists(folderName) }
    }

    /**
     * Creates an empty text/plain file in root with no content. The returned id can later be
     * passed to saveFile or readFile.
     */
    fun createFile(name: String?): Task<String> {
        return Tasks.call(
            mExecutor
        ) {
            // Create a File containing any metadata changes.
            val metadata = File()
                .setParents(listOf("root"))
                .setMimeType("text/plain")
                .setName(name)

            // Create a new file in root folder using the Drive REST API.
            val googleFile = mDriveService!!.files().create(metadata)
                .execute()
                ?: throw IOException("Null result when requesting file creation.")
            googleFile.id
        }
    }

    /**
     * Makes two requests: one for metadata to get the name, then a media download of the contents.
     */
    fun readFile(fileId: String?): Task<Pair<String, String>> {
        return Tasks.call(
            mExecutor
        ) {
            // Retrieve the metadata as a File object.
            val metadata = mDriveService!!.files().get(fileId).execute()
            val name = metadata.name

            // Stream the file contents to a String.
            mDriveService!!.files().get(fileId).executeMediaAsInputStream().use { input ->
                BufferedReader(InputStreamReader(input)).use { reader ->
                    val stringBuilder = StringBuilder()
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        stringBuilder.append(line)
                    }
                    Pair.create(name, stringBuilder.toString())
                }
            }
        }
    }

    /**
     * Replaces both the name and the full content of an existing file. The Void task completes
     * with null on success.
     */
    fun saveFile(fileId: String?, name: String?, content: String?): Task<Void> {
        return Tasks.call(
            mExecutor
        ) {
            // Create a File containing any metadata changes.
            val metadata = File().setName(name)

            // Convert content to an AbstractInputStreamContent instance.
            val contentStream = ByteArrayContent.fromString("text/plain", content)

            // Update the metadata and contents.
            mDriveService!!.files().update(fileId, metadata, contentStream).execute()
            null
        }
    }

    /**
     * Resolves or creates the folder, then uploads the file under the file's own name. It returns
     * a one-element list holding the created Drive File, and any exception reaches the caller.
     */
    @Throws(IOException::class)
    fun uploadImage(file: java.io.File, folderName: String): ArrayList<File> {
        val folderId = createFolderIfNotExists(folderName)
        val list: ArrayList<File> = arrayListOf()
        val folderID = Collections.singletonList(folderId)
        val metadata = File().setParents(folderID).setName(file.name)

        // A null type means no MIME type is sent with the uploaded content.
        val fileContent = FileContent(null, file)
        list.add(mDriveService!!.files().create(metadata, fileContent).execute())
        return list
    }

    /**
     * Returns without uploading or touching the database when network settings are not okay. The
     * folder is resolved once for the whole map, and a failure there is not caught.
     */
    fun uploadImages(
        context: Context,
        files: HashMap<Image, java.io.File>,
        folderName: String
    ) {
        if (isNetworkSettingsOkay(context).not()) {
            return
        }
        val folderId = createFolderIfNotExists(folderName)
        val list: ArrayList<File> = arrayListOf()
        val folderID = Collections.singletonList(folderId)
        files.forEach { (k, v) ->
            try {
                log("Google Drive | Uploading ${v.name}")
                val metadata = File().setParents(folderID).setName(v.name) // here, folder id is you want to upload.
                val fileContent = FileContent(null, v)
                // ArrayList.add always returns true, so isUploaded is true whenever execute
                // returns without throwing.
                val isUploaded =
                    list.add(mDriveService!!.files().create(metadata, fileContent).execute())
                log("Google Drive | Uploading Completed for ${v.name} $isUploaded")
                ImageHelper.updateGoogleDriveBackUpImage(k, isUploaded)
            } catch (e: Exception) {
                exceptionLog("Uploading Google Drive | Uploading Failed", e)
                log("Google Drive | Uploading Failed for ${v.name} : ${e.message}")
            }
        }

    }

    /**
     * Single-image variant. The backup state is recorded as whether Drive returned a non-null
     * File.
     */
    fun uploadImages(
        context: Context,
        image: Image,
        file: java.io.File,
        folderName: String
    ) {
        if (isNetworkSettingsOkay(context).not()) {
            return
        }
        val folderId = createFolderIfNotExists(folderName)
        try {
            log("Google Drive | Uploading ${file.name}")
            val metadata =
                File().setParents(Collections.singletonList(folderId))
                    .setName(file.name) // here, folder id is you want to upload.
            val fileContent = FileContent(null, file)
            val f = mDriveService!!.files().create(metadata, fileContent).execute()
            log("Google Drive | Uploading Completed for ${file.name} ${f != null}")
            ImageHelper.updateGoogleDriveBackUpImage(image, f != null)
        } catch (e: Exception) {
            exceptionLog("Uploading Google Drive | Uploading Failed", e)
            log("Google Drive | Uploading Failed for ${file.name} : ${e.message}")
        }
    }

    /**
     * Returns only the first page of files in the "drive" space, with the default fields and no
     * query filter.
     */
    fun queryFiles(): Task<FileList> {
        return Tasks.call(
            mExecutor
        ) { mDriveService!!.files().list().setSpaces("drive").execute() }
    }


    /**
     * Lets the user pick an openable text/plain document. The resulting Uri suits
     * openFileUsingStorageAccessFramework.
     */
    fun createFilePickerIntent(): Intent {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "text/plain"
        return intent
    }

    /**
     * On the executor, reads the document's display name and then its text, returning them as
     * (name, content). A null uri or an empty cursor throws inside the task, which makes the Task
     * fail.
     */
    fun openFileUsingStorageAccessFramework(
        contentResolver: ContentResolver,
        uri: Uri?
    ): Task<Pair<String, String>> {
        return Tasks.call(
            mExecutor
        ) {
            // Retrieve the document's display name from its metadata.
            var name: String?
            contentResolver.query(uri!!, null, null, null, null).use { cursor ->
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                } else {
                    throw IOException("Empty cursor returned for file.")
                }
            }

            // Read the document's contents as a String.
            var content: String
            contentResolver.openInputStream(uri).use { input ->
                BufferedReader(InputStreamReader(input)).use { reader ->
                    val stringBuilder =
                        StringBuilder()
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        // As in readFile, line terminators are dropped when lines are appended.
                        stringBuilder.append(line)
                    }
                    content = stringBuilder.toString()
                }
            }
            Pair.create(name, content)
        }
    }



}
