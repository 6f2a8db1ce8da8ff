/*
 * Keeps a Dropbox OAuth credential as JSON in Prefs under "DbxCredential" and uses it to upload
 * local files. login starts the PKCE flow, and onResume picks up the credential that flow
 * produced, stores it and initializes DropboxClientFactory. The init block does the same from the
 * stored copy the first time the object is used. Both upload methods check the network, stream the
 * file to Dropbox with OVERWRITE, and on InvalidAccessTokenException refresh the token and call
 * themselves again. Uploads call DropboxClientFactory.getClient() directly, so they depend on one
 * of these paths having initialized it.
 */
package com.ab.autoresizer.dropbox

import android.app.Activity
import android.content.Context
import com.ab.autoresizer.database.ImageHelper
import com.ab.autoresizer.database.entities.Image
import com.ab.autoresizer.utils.Prefs
import com.ab.autoresizer.utils.isNetworkSettingsOkay
import com.ab.autoresizer.utils.log
import com.dropbox.core.InvalidAccessTokenException
import com.dropbox.core.android.Auth
import com.dropbox.core.oauth.DbxCredential
import com.dropbox.core.v2.files.FileMetadata
import com.dropbox.core.v2.files.WriteMode
import com.google.gson.Gson
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object DropBoxAPI {

    // Scopes requested on login and on token refresh
    private val SCOPES = listOf(
        "account_info.read",
        "files.content.read",
        "files.content.write",
        "files.metadata.write"
    )

    /**
     * Runs once, when the object is first touched; with nothing stored, the factory stays
     * uninitialized until onResume gets a credential.
     */
    init {
        if (getDbxCredential() != null)
            DropboxClientFactory.init(getDbxCredential())
    }

    /**
     * Only checks that Prefs holds a parsable credential; the token is not validated against
     * Dropbox.
     */
    fun isLogin() = getDbxCredential() != null

    fun login(activity: Activity) {
        Auth.startOAuth2PKCE(
            activity,
            "YOUR_DROPBOX_APP_KEY",
            DbxRequestConfigFactory.getRequestConfig(),
            DropboxClientFactory.host,
            SCOPES
        )
    }

    /**
     * Meant to be called when the activity resumes after login; returns false when Auth has no
     * credential to hand back, leaving the stored state unchanged.
     */
    fun onResume(): Boolean {
        val credential = Auth.getDbxCredential()
        return if (credential == null) false else {
            setDbxCredential(credential)
            DropboxClientFactory.init(credential)
            true
        }
    }

    /**
     * Refreshes the stored credential in place, saves it and rebuilds the client. Any failure,
     * including the !! throwing when nothing is stored, is logged and returned as false.
     */
    private fun refreshToken(): Boolean {
        return try {
            log("DropBox | Refreshing Token :")
            val credential = getDbxCredential()!!
            credential.refresh(DbxRequestConfigFactory.getRequestConfig(), DropboxClientFactory.host, SCOPES)
            setDbxCredential(credential)
            DropboxClientFactory.init(credential)
            true
        } catch (ex: Exception) {
            log("DropBox | Refreshing Token Error : ${ex.message}")
            false
        }
    }

    private fun getDbxCredential(): DbxCredential? {
        val json = Prefs.getString("DbxCredential", null)
        // A new DbxCredential is parsed from JSON on every call, so refreshToken must save its
        // refreshed copy back.
        return if (json != null) Gson().fromJson(json, DbxCredential::class.java) else null
    }

    private fun setDbxCredential(dbxCredential: DbxCredential?) {
        if (dbxCredential == null)
            Prefs.remove("DbxCredential")
        Prefs.putString("DbxCredential", Gson().toJson(dbxCredential))
    }

    fun uploadImage(
        context: Context, image: Image, imageFile: File
    ) {
        try {
            if (!isNetworkSettingsOkay(context)) {
                return
            }

            log("DropBox | Uploading ${imageFile.name}")
            // OVERWRITE replaces any file with the same name in the root, so uploading the same
            // name again is not an error. The stream is closed whether or not the upload throws.
            val uploadComplete: FileMetadata? = FileInputStream(imageFile).use { stream ->
                DropboxClientFactory.getClient().files().uploadBuilder("/${imageFile.name}")
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(stream)
            }

            log("DropBox | Uploading Completed for ${imageFile.name} ${uploadComplete != null}")
            // Only a non-null result marks the image as backed up, so a failed upload leaves the
            // flag unset.
            if (uploadComplete != null) {
                ImageHelper.updateDropBoxBackUpImage(image, true)
            }
        } catch (ex: InvalidAccessTokenException) {
            // Retry the upload once the token has been refreshed
            try {
                log("DropBox | Token Expired ${imageFile.name} : ${ex.message}")
                // If the refresh fails, the upload is dropped without touching the image record.
                // If it succeeds, the whole method runs again, network check included.
                if (refreshToken()) {
                    uploadImage(context, image, imageFile)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        } catch (ex: Exception) {
            log("DropBox | Uploading Failed for ${imageFile.name} : ${ex.message}")
            ex.printStackTrace()
        }
        println()
    }

    /**
     * Same flow as the Image overload, but the file goes under "/folder/" and nothing is recorded
     * in the database.
     */
    fun uploadImage(
        context: Context, imageFile: File, folder: String
    ) {
        try {
            if (!isNetworkSettingsOkay(context)) {
                return
            }

            log("DropBox | Uploading ${imageFile.name}")
            val uploadComplete: FileMetadata? = FileInputStream(imageFile).use { stream ->
                DropboxClientFactory.getClient().files().uploadBuilder("/${folder}/${imageFile.name}")
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(stream)
            }

            log(
                "DropBox | Uploading Completed for ${imageFile.name} ${uploadComplete != null}"
            )
        } catch (ex: InvalidAccessTokenException) {
            // Retry the upload once the token has been refreshed
            try {
                log("DropBox | Token Expired ${imageFile.name} : ${ex.message}")
                if (refreshToken()) {
                    uploadImage(context, imageFile, folder)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        } catch (ex: Exception) {
            log("DropBox | Uploading Failed for ${imageFile.name} : ${ex.message}")
            ex.printStackTrace()
        }
        println()
    }

    fun logout() {
        // The client logout runs in the background on GlobalScope, while the stored credential is
        // reset at once without waiting for it.
        GlobalScope.launch {
            DropboxClientFactory.logout()
        }
        setDbxCredential(null)
    }
}
