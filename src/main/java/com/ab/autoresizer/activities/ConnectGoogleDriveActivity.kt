/*
 * Connects Google Drive through a GoogleDrive helper that is built and started in onCreate. Its
 * callbacks turn messages into toasts. The completion callback sets
 * SettingsActivity.googleConnected on success, sets the activity result and finishes. The sign-in
 * result comes back through onActivityResult under RC_SIGN_IN and is forwarded to
 * googleDrive.onResult, so the helper is always created before that result can arrive.
 */
package com.ab.autoresizer.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.ab.autoresizer.R
import com.ab.autoresizer.google.GoogleDrive
import com.ab.autoresizer.locale.AppLocale
import com.ab.autoresizer.utils.showToast

class ConnectGoogleDriveActivity : AppCompatActivity() {
  companion object {
    /**
     * This is the request code for the sign-in result. onActivityResult forwards only results
     * carrying this code to the helper.
     */
    const val RC_SIGN_IN = 501

    fun start(context: Context) {
      val intent = Intent(context, ConnectGoogleDriveActivity::class.java)
      context.startActivity(intent)
    }
  }

  private lateinit var googleDrive : GoogleDrive

  override fun attachBaseContext(base: Context) {
    super.attachBaseContext(AppLocale.setLocale(base))
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_connect_drive)

    googleDrive = GoogleDrive(this, this, onSuccess = { msg ->
      showToast(msg)
    }, onError = { msg ->
      showToast(msg)
    }, onComplete =  { success ->
      if (success) {
        // This shared flag is set only on success. A failure leaves any earlier value in place.
        SettingsActivity.googleConnected = true
        setResult(Activity.RESULT_OK)
      }
      else {
        setResult(Activity.RESULT_CANCELED)
      }

      finish()
    })

    googleDrive.start()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Other request codes go to the default handling, so googleDrive.onResult only receives
    // sign-in data.
    if (requestCode == RC_SIGN_IN) {
      googleDrive.onResult(data)
    }
    else {
      super.onActivityResult(requestCode, resultCode, data)
    }
  }

  // Back is ignored while the connection is in progress
  override fun onBackPressed() {
  }
}
