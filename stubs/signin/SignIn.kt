// Sign-in stand-in (Google and Microsoft sign-in are services that are not rebuilt here): each
// client "signs in" one local test account at once and hands out fixed test tokens that the
// replacement servers accept. The account is kept in the stand-in's own preferences file.
package signin

import android.app.Activity
import android.content.Context
import android.content.Intent

/** The access token of the local Google test account; the replacement Drive server accepts it. */
const val GOOGLE_TEST_TOKEN = "google-test-access-token"

/** The tokens of the local Microsoft test account; the replacement Graph and token servers accept them. */
const val MICROSOFT_TEST_TOKEN = "microsoft-test-access-token"
const val MICROSOFT_TEST_REFRESH_TOKEN = "microsoft-test-refresh-token"

const val TEST_EMAIL = "test@localhost"

class SignInAccount(val email: String, val accessToken: String, val refreshToken: String)

open class SignInClient internal constructor(
    internal val service: String,
    private val accessToken: String,
    private val refreshToken: String
) {
    private var callback: ((SignInAccount?) -> Unit)? = null

    /** The sign-in screen; its result intent carries the account (see getSignedInAccountFromIntent). */
    fun signInIntent(context: Context): Intent =
        Intent(context, SignInActivity::class.java).putExtra(SignInActivity.EXTRA_SERVICE, service)

    /** Opens the sign-in screen; the callback gets the account once it closes. */
    fun signIn(activity: Activity, callback: (SignInAccount?) -> Unit) {
        this.callback = callback
        activity.startActivity(signInIntent(activity))
    }

    fun getSignedInAccountFromIntent(data: Intent?): SignInAccount? {
        val email = data?.getStringExtra("email") ?: return null
        return SignInAccount(email, data.getStringExtra("accessToken")!!, data.getStringExtra("refreshToken")!!)
    }

    fun getLastSignedInAccount(context: Context): SignInAccount? {
        val prefs = prefs(context)
        val email = prefs.getString("email", null) ?: return null
        return SignInAccount(email, prefs.getString("accessToken", "")!!, prefs.getString("refreshToken", "")!!)
    }

    fun signOut(context: Context) {
        prefs(context).edit().clear().apply()
    }

    /** Signs the test account in (called by SignInActivity) and answers a waiting signIn call. */
    internal fun signInTestAccount(context: Context): Intent {
        prefs(context).edit()
            .putString("email", TEST_EMAIL)
            .putString("accessToken", accessToken)
            .putString("refreshToken", refreshToken)
            .apply()
        callback?.invoke(getLastSignedInAccount(context))
        callback = null
        return Intent()
            .putExtra("email", TEST_EMAIL)
            .putExtra("accessToken", accessToken)
            .putExtra("refreshToken", refreshToken)
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences("signin_$service", Context.MODE_PRIVATE)
}

object GoogleSignIn : SignInClient("google", GOOGLE_TEST_TOKEN, "")

object MicrosoftSignIn : SignInClient("microsoft", MICROSOFT_TEST_TOKEN, MICROSOFT_TEST_REFRESH_TOKEN)
