package com.ab.autoresizer.onedrive

import android.app.Activity
import android.content.Context
import com.ab.autoresizer.utils.Prefs
import com.ab.autoresizer.utils.log
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import signin.MicrosoftSignIn

/**
 * Signs in to Microsoft for OneDrive. The access token that OneDriveHelper sends is kept in Prefs
 * "OneDriveToken", the refresh token in "OneDriveRefreshToken".
 */
class OneDrive(
    private val context: Context,
    private val activity: Activity? = null,
    private val onSuccess: (String) -> Unit = {},
    private val onError: (String) -> Unit = {},
    private val onComplete: (Boolean) -> Unit = {}
) {
    companion object {
        private const val CLIENT_ID = "YOUR_ONEDRIVE_CLIENT_ID"
        private const val SCOPES = "Files.ReadWrite offline_access"

        /** Token endpoint of the Microsoft identity platform. */
        private val tokenUrl get() =
            Prefs.getString("OneDriveTokenUrl", "https://login.microsoftonline.com/common/oauth2/v2.0/token")

        private val client by lazy { OkHttpClient() }

        fun checkAuth(activity: Activity, callback: (Boolean) -> Unit) {
            callback(MicrosoftSignIn.getLastSignedInAccount(activity) != null)
        }

        /**
         * Trades the saved refresh token for new tokens. Blocks on the network, so call it off the
         * main thread; false when there is no refresh token or the endpoint refuses it.
         */
        fun refreshSignIn(context: Context): Boolean {
            val refreshToken = Prefs.getString("OneDriveRefreshToken", null) ?: return false
            val body = FormBody.Builder()
                .add("grant_type", "refresh_token")
                .add("refresh_token", refreshToken)
                .add("client_id", CLIENT_ID)
                .add("scope", SCOPES)
                .build()
            return try {
                client.newCall(Request.Builder().url(tokenUrl).post(body).build()).execute().use { response ->
                    if (!response.isSuccessful) {
                        log("One Drive | Refreshing Token Failed : ${response.code}")
                        return false
                    }
                    val json = JSONObject(response.body!!.string())
                    Prefs.putString("OneDriveToken", json.getString("access_token"))
                    // The endpoint may hand out a new refresh token; the old one then stops working.
                    if (json.has("refresh_token"))
                        Prefs.putString("OneDriveRefreshToken", json.getString("refresh_token"))
                    true
                }
            } catch (e: Exception) {
                log("One Drive | Refreshing Token Error : ${e.message}")
                false
            }
        }
    }

    fun isSignInSync(): Boolean = MicrosoftSignIn.getLastSignedInAccount(context) != null

    /**
     * With an activity, signs in (again) and saves the new tokens; without one, only reports
     * whether an account is signed in.
     */
    fun start() {
        if (activity == null) {
            if (isSignInSync()) connected() else failed("One Drive | Not signed in")
            return
        }
        MicrosoftSignIn.signIn(activity) { account ->
            if (account == null) failed("One Drive | Sign in failed")
            else {
                Prefs.putString("OneDriveToken", account.accessToken)
                Prefs.putString("OneDriveRefreshToken", account.refreshToken)
                connected()
            }
        }
    }

    private fun connected() {
        onSuccess("Signed in to One Drive")
        onComplete(true)
    }

    private fun failed(message: String) {
        onError(message)
        onComplete(false)
    }
}
