/*
 * Prompts the user to rate the app and sends them to its store listing. Prefs holds the state
 * across calls: RateUsStarts counts show() calls, and RateUsDone, set by Rate or Never, ends
 * prompting. Later only closes the dialog, so the prompt comes back five calls on.
 */
package com.ab.autoresizer.dialog

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import com.ab.autoresizer.R
import com.ab.autoresizer.utils.Prefs

class RateUsDialog(private val activity: Activity) {

    /**
     * Unless always is set, the dialog shows on every fifth call (one a dashboard start) and
     * never again once the user rated or chose Never.
     */
    fun show(always: Boolean = false) {
        // With always set, neither RateUsDone nor the counter is read or changed.
        if (!always) {
            if (Prefs.getBoolean("RateUsDone", false))
                return
            val starts = Prefs.getInt("RateUsStarts", 0) + 1
            // The count is saved before the check, so calls that show nothing still advance it: at
            // 4 it returns, at 5 it shows, at 10 it shows again.
            Prefs.putInt("RateUsStarts", starts)
            if (starts % 5 != 0)
                return
        }

        val dialogView: View = View.inflate(activity, R.layout.dialog_rate_us, null)
        val builder = AlertDialog.Builder(activity)
        builder.setView(dialogView)
        val showAlert = builder.create()

        dialogView.findViewById<Button>(R.id.rateButton).setOnClickListener {
            // Saved before openStore, so the flag holds even if starting the store throws.
            Prefs.putBoolean("RateUsDone", true)
            showAlert.dismiss()
            openStore()
        }
        dialogView.findViewById<Button>(R.id.laterButton).setOnClickListener {
            showAlert.dismiss()
        }
        dialogView.findViewById<Button>(R.id.neverButton).setOnClickListener {
            Prefs.putBoolean("RateUsDone", true)
            showAlert.dismiss()
        }
        showAlert.show()
    }

    private fun openStore() {
        val packageName = activity.packageName
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            // Devices with no store app get the web store page instead.
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
            )
        }
    }
}
