/*
 * Uploads image files to a OneDrive folder through the Microsoft Graph REST API, using blocking
 * AndroidNetworking calls that hold the calling thread until the server answers. Each request
 * reads the base URL and bearer token from Prefs when it is sent. Outcomes come back as a pair of
 * a code and a message, and backup state is recorded through updateOneDriveBackUpImage. A 401
 * reply triggers OneDrive.refreshSignIn and a new attempt with the same file; a failed refresh
 * returns 401 with a sign-in message. uploadLargeImage instead creates an upload session and sends
 * the bytes to it.
 */
package com.ab.autoresizer.onedrive

import android.content.Context
import com.ab.autoresizer.database.ImageHelper.updateOneDriveBackUpImage
import com.ab.autoresizer.database.entities.Image
import com.ab.autoresizer.onedrive.entities.success.GraphResponse
import com.ab.autoresizer.onedrive.entities.uploadsession.UploadSession
import com.ab.autoresizer.utils.exceptionLog
import com.ab.autoresizer.utils.isNetworkSettingsOkay
import com.ab.autoresizer.utils.log
import com.ab.autoresizer.utils.Prefs
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.ANResponse
import com.androidnetworking.common.Priority
import com.google.gson.Gson
import org.json.JSONObject
import java.io.File
import java.util.HashMap

object OneDriveHelper {
    /**
     * A getter rather than a stored value, so a changed GraphUrl pref applies to the next request;
     * the value must end with a slash because paths are appended directly.
     */
    private val graphUrl get() = Prefs.getString("GraphUrl", "https://graph.microsoft.com/v1.0/")

    fun uploadImages(
        context: Context,
        compressed: HashMap<Image, File>,
        folderName: String
    ): Pair<Int, String> {
        // 404 is the method's own code for no usable network, not a server reply; nothing is
        // uploaded.
        if (!isNetworkSettingsOkay(context)) return Pair(404, "No Network Available")

        var response: Pair<Int, String> = Pair(200, "Uploaded Completed")

        // An index loop over a snapshot of the keys lets the 401 branch repeat the same image by
        // skipping i++.
        var i = 0
        val keys = compressed.keys.toList()
        while (i < compressed.size) {
            val image = keys[i]
            val uploadImage = compressed[image]!!
            try {
                log("One Drive | Uploading ${uploadImage.name}")

                // Path-addressed PUT: for folder Backup and file a.jpg it targets
                // root:/Backup/a.jpg:/content, so the local file name decides the remote name.
                val uploadData: ANResponse<*> = AndroidNetworking
                    .put("${graphUrl}me/drive/root:/$folderName/${uploadImage.name}:/content")
                    .addHeaders(
                        "Authorization", "bearer ${Prefs.getString("OneDriveToken", "")}"
                    )
                    .addFileBody(uploadImage)
                    .setContentType("image/jpeg")
                    .setPriority(Priority.MEDIUM)
                    .build()
                    .executeForObject(GraphResponse::class.java)

                if (uploadData.isSuccess) {
                    log("One Drive | Uploading Completed ${uploadImage.name} : true")
                    updateOneDriveBackUpImage(image, true)
                } else {
                    // errorCode carries the HTTP status when a reply arrived.
                    if (uploadData.error.errorCode == 401) {
                        if (!OneDrive.refreshSignIn(context))
                            return Pair(401, "Login Again In Your One Drive Account")
                        // continue bypasses i++, so after a successful refresh the same image is
                        // sent again with the new token.
                        continue
                    } else {
                        log("One Drive | Uploading Completed ${uploadImage.name} : false")
                        // Any other failed reply marks this image as not backed up and the loop
                        // moves on to the next one.
                        updateOneDriveBackUpImage(image, false)
                    }
                }
            } catch (e: Exception) {
                // Exceptions are only logged; the image's backup state stays as it was and the
                // loop continues.
                exceptionLog("Uploading One Drive | Uploading Failed", e)
                log("One Drive | Uploading Failed for ${uploadImage.name} : ${e.message}")
            }
            i++
        }
        // Per-image results are stored through updateOneDriveBackUpImage, so when the loop
        // completes the returned pair is the one set before it.
        return response
    }

    fun uploadImages(
        context: Context,
        image: Image,
        file: File,
        folderName: String
    ): Pair<Int, String> {
        if (!isNetworkSettingsOkay(context)) return Pair(404, "No Network Available")

        var response: Pair<Int, String> = Pair(200, "Uploaded Completed")

        try {
            log("One Drive | Uploading ${file.name}")

            val uploadData: ANResponse<*> = AndroidNetworking
                .put("${graphUrl}me/drive/root:/$folderName/${file.name}:/content")
                .addHeaders(
                    "Authorization", "bearer ${Prefs.getString("OneDriveToken", "")}"
                )
                .addFileBody(file)
                .setContentType("image/jpeg")
                .setPriority(Priority.MEDIUM)
                .build()
                .executeForObject(GraphResponse::class.java)

            if (uploadData.isSuccess) {
                log("One Drive | Uploading Completed ${file.name} : true")
                updateOneDriveBackUpImage(image, true)
            } else {
                if (uploadData.error.errorCode == 401) {
                    // After a successful refresh the file is sent again with the new token.
                    response = if (!OneDrive.refreshSignIn(context))
                        Pair(401, "Login Again In Your One Drive Account")
                    else uploadImages(context, image, file, folderName)
                } else {
                    log("One Drive | Uploading Failed ${file.name} : false")
                    log("One Drive | Uploading Error ${file.name} : ${Gson().toJson(uploadData.error.errorBody)}")
                    // Unlike the batch version, a non-401 failure leaves the stored backup state
                    // unchanged and passes the HTTP status up, such as 409 with Not Successful.
                    response = Pair(uploadData.okHttpResponse.code(), "Not Successful")
                }
            }
        } catch (e: Exception) {
            // An exception, or no HTTP reply, yields code 0 (as ANError has it), with the
            // exception message as the text.
            response = Pair(0, e.localizedMessage)
            exceptionLog("Uploading One Drive | Uploading Failed", e)
            log("One Drive | Uploading Failed for ${file.name} : ${e.message}")
        }
        return response
    }

    fun uploadLargeImage(
        context: Context,
        image: Image,
        file: File,
        folderName: String
    ): Pair<Int, String> {
        if (!isNetworkSettingsOkay(context)) return Pair(404, "No Network Available")
        var response: Pair<Int, String> = Pair(200, "Uploaded Completed")

        try {
            log("One Drive | Uploading ${file.name}")

            val request = JSONObject()
            // The session body becomes
            // {"@microsoft.graph.conflictBehavior":"replace","fileSystemInfo":{"@odata.type":…},"name":file
            // name}; replace overwrites an existing item of that name.
            request.put("@odata.type", "microsoft.graph.fileSystemInfo")

            val body = JSONObject()
            body.put("@microsoft.graph.conflictBehavior", "replace")
            body.put("fileSystemInfo", request)
            body.put("name", file.name)

            // First step: a POST to createUploadSession under drive/root, parsed into
            // UploadSession, whose uploadUrl then receives the bytes.
            val uploadData: ANResponse<*> = AndroidNetworking
                .post("${graphUrl}drive/root:/$folderName/${file.name}:/createUploadSession")
                .addHeaders(
                    "Authorization", "bearer ${Prefs.getString("OneDriveToken", "")}"
                )
                .addJSONObjectBody(body)
                .setContentType("application/json")
                .setPriority(Priority.MEDIUM)
                .build()
                .executeForObject(UploadSession::class.java)

            // For a 1000-byte file the range header reads bytes 0-999/1000.
            if (uploadData.isSuccess) {
                // Second step: the whole file goes in one PUT to the session's uploadUrl, with no
                // Authorization header; its Content-Range names all of the file's bytes.
                val uploadResponse = AndroidNetworking.put((uploadData.result as UploadSession).uploadUrl)
                    .addHeaders("Content-Range", "bytes 0-${file.length() - 1}/${file.length()}")
                    .addFileBody(file)
                    .build()
                    .executeForObject(Any::class.java)

                if (uploadResponse.isSuccess) {
                    log("One Drive | Uploading Completed ${file.name} : true")
                    updateOneDriveBackUpImage(image, true)
                    // Success returns the 200 pair set at the start.
                    return response
                }
                log("One Drive | Uploading Failed ${file.name} : false")
                log("One Drive | Uploading Error ${file.name} : ${Gson().toJson(uploadResponse.error.errorBody)}")
                // A failed second step does not mark the image and returns the HTTP status of the
                // PUT.
                return Pair(uploadResponse.okHttpResponse.code(), "Not Successful")
            } else {
                // A 401 on session creation refreshes sign-in and reruns the whole method, which
                // opens a fresh session with the new token.
                if (uploadData.error.errorCode == 401) {
                    return if (!OneDrive.refreshSignIn(context))
                        Pair(401, "Login Again In Your One Drive Account")
                    else uploadLargeImage(context, image, file, folderName)
                } else {
                    log("One Drive | Uploading Failed ${file.name} : false")
                    log("One Drive | Uploading Error ${file.name} : ${Gson().toJson(uploadData.error.errorBody)}")
                    return Pair(uploadData.okHttpResponse.code(), "Not Successful")
                }
            }
        } catch (e: Exception) {
            // Same convention as the single-file upload: code 0 with the exception message.
            response = Pair(0, e.localizedMessage)
            exceptionLog("Uploading One Drive | Uploading Failed", e)
            log("One Drive | Uploading Failed for ${file.name} : ${e.message}")
        }
        // Each path inside the try returns on its own, so this line is reached only after an
        // exception.
        return response
    }

}
