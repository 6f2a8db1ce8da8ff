/*
 * Connects OneDrive through a OneDrive helper that is built and started in onCreate. The success
 * and error messages become toasts. Once the helper reports completion, the activity records a
 * successful connection in SettingsActivity.oneDriveConnected, sets OK or CANCELED as its result
 * and finishes.
 */
package com.ab.autoresizer.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.ab.autoresizer.R
import com.ab.autoresizer.locale.AppLocale
import com.ab.autoresizer.onedrive.OneDrive
import com.ab.autoresizer.utils.showToast

class ConnectOneDriveActivity : AppCompatActivity() {
  companion object {

    fun start(context: Context) {
      val intent = Intent(context, ConnectOneDriveActivity::class.java)
      context.startActivity(intent)
    }
  }

  private lateinit var oneDrive : OneDrive

  override fun attachBaseContext(base: Context) {
    super.attachBaseContext(AppLocale.setLocale(base))
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_connect_drive)

    oneDrive = OneDrive(this, this, onSuccess = { msg ->

      runOnUiThread {
        showToast(msg)
      }

    }, onError = { msg ->
      runOnUiThread { showToast(msg) }
    }, onComplete =  { success ->

      if (success) {
        // This shared flag is set only on success. A failure does not clear it.
        SettingsActivity.oneDriveConnected = true
        setResult(Activity.RESULT_OK)
      }
      else {
        setResult(Activity.RESULT_CANCELED)
      }

      finish()
    })

    oneDrive.start()
  }

  // Back is ignored while the connection is in progress
  override fun onBackPressed() {
  }
}
