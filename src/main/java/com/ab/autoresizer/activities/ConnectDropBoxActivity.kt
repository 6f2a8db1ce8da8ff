/*
 * Connects Dropbox and finishes with an activity result of OK or CANCELED. The first onResume
 * finishes at once if DropBoxAPI.isLogin() is true, or else hands off to DropBoxAPI.login. The
 * next onResume runs after the user returns and asks DropBoxAPI.onResume() for the outcome.
 */
package com.ab.autoresizer.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.ab.autoresizer.R
import com.ab.autoresizer.dropbox.DropBoxAPI
import com.ab.autoresizer.locale.AppLocale

class ConnectDropBoxActivity : AppCompatActivity() {
  companion object {
    fun start(context: Context) {
      val intent = Intent(context, ConnectDropBoxActivity::class.java)
      context.startActivity(intent)
    }
  }

  /**
   * Tells the first onResume, which starts login, apart from the later one that runs on return
   * from login.
   */
  private var isInitialized = false

  override fun attachBaseContext(base: Context) {
    super.attachBaseContext(AppLocale.setLocale(base))
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_connect_drop_box)
  }

  override fun onResume() {
    super.onResume()

    if (!isInitialized) {
      isInitialized = true

      if (DropBoxAPI.isLogin()) {
        setResult(Activity.RESULT_OK)
        finish()
      }
      else {
        DropBoxAPI.login(this)
      }
    }
    else {
      // Finishes in both branches, so the activity never stays open after the user comes back.
      if (DropBoxAPI.onResume()) {
        setResult(Activity.RESULT_OK)
      }
      else {
        setResult(Activity.RESULT_CANCELED)
      }

      finish()
    }
  }
}
