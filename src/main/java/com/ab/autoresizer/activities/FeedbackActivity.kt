/*
 * Shows a feedback screen with a close button and an email button. The email button opens a mail
 * chooser and then finishes. On each resume, the ad container is emptied and refilled with a
 * banner ad only while AppPurchase.purchases is empty.
 */
package com.ab.autoresizer.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.ab.autoresizer.R
import com.ab.autoresizer.ads.AdManager
import com.ab.autoresizer.locale.AppLocale
import com.ab.autoresizer.purchase.AppPurchase

class FeedbackActivity : AppCompatActivity() {

  override fun attachBaseContext(base: Context) {
    super.attachBaseContext(AppLocale.setLocale(base))
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_feedback)

    findViewById<ImageView>(R.id.closeButton).setOnClickListener {
      finish()
    }

    findViewById<Button>(R.id.emailButton).setOnClickListener {
      // ACTION_SENDTO with a mailto Uri limits the chooser to email apps.
      val intent = Intent(Intent.ACTION_SENDTO)
      val uri = Uri.fromParts("mailto", "support@app.example", null)
      intent.data = uri
      startActivity(Intent.createChooser(intent, "Send email..."))

      // Finishing right after startActivity means the user does not return to this screen when
      // they leave the mail app.
      finish()
    }
  }

  override fun onResume() {
    super.onResume()

    // Clearing the container first stops banners from piling up over repeated resumes, and removes
    // the ad once a purchase exists.
    findViewById<LinearLayout>(R.id.adLayout).removeAllViews()

    if (AppPurchase.purchases.isEmpty()) {
      findViewById<LinearLayout>(R.id.adLayout).addView(AdManager.getBannerAd())
    }
  }
}
