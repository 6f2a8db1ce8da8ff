// Sign-in stand-in: the sign-in screen of GoogleSignIn and MicrosoftSignIn. It signs the local test
// account in at once, returns it as its result and closes; nothing is shown.
package signin

import android.app.Activity
import android.os.Bundle

class SignInActivity : Activity() {
    companion object {
        const val EXTRA_SERVICE = "service"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val client = if (intent.getStringExtra(EXTRA_SERVICE) == MicrosoftSignIn.service) MicrosoftSignIn else GoogleSignIn
        setResult(RESULT_OK, client.signInTestAccount(this))
        finish()
    }
}
