package com.ab.autoresizer.google

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.ab.autoresizer.R
import com.ab.autoresizer.activities.ConnectGoogleDriveActivity
import com.ab.autoresizer.utils.Prefs
import com.google.api.client.http.HttpRequestInitializer
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import signin.GoogleSignIn
import signin.SignInAccount

/**
 * Signs in to Google and sets GoogleDriveHelper's Drive service for the signed-in account.
 * Without an activity (services, workers) it only uses the last signed-in account.
 */
class GoogleDrive(
    private val context: Context,
    private val activity: Activity? = null,
    private val onSuccess: (String) -> Unit = {},
    private val onError: (String) -> Unit = {},
    private val onComplete: (Boolean) -> Unit = {}
) {
    companion object {
        /** Root address of the Drive REST API. */
        val rootUrl get() = Prefs.getString("GoogleDriveUrl", "https://www.googleapis.com/")
    }

    /**
     * Connects with the last signed-in account, or opens the sign-in screen when there is none and
     * an activity is given; its result comes back through onResult.
     */
    fun start() {
        val account = GoogleSignIn.getLastSignedInAccount(context)
        when {
            account != null -> connected(account)
            activity != null -> activity.startActivityForResult(
                GoogleSignIn.signInIntent(activity), ConnectGoogleDriveActivity.RC_SIGN_IN
            )
            else -> failed("Google Drive | Not signed in")
        }
    }

    fun onResult(data: Intent?) {
        val account = GoogleSignIn.getSignedInAccountFromIntent(data)
        if (account != null) connected(account) else failed("Google Drive | Sign in failed")
    }

    /** True when an account is signed in; the Drive service is then set up for it. */
    fun isSignIn(context: Context): Boolean {
        val account = GoogleSignIn.getLastSignedInAccount(context) ?: return false
        setDriveService(account)
        return true
    }

    private fun connected(account: SignInAccount) {
        setDriveService(account)
        onSuccess("Signed in as ${account.email}")
        onComplete(true)
    }

    private fun failed(message: String) {
        onError(message)
        onComplete(false)
    }

    private fun setDriveService(account: SignInAccount) {
        val credential = HttpRequestInitializer { request ->
            request.headers.authorization = "Bearer ${account.accessToken}"
        }
        GoogleDriveHelper.mDriveService =
            Drive.Builder(NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
                .setRootUrl(rootUrl)
                .setApplicationName(context.getString(R.string.app_name))
                .build()
    }
}
