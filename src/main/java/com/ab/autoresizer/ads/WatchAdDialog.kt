/*
 * Shows a dialog that offers either a purchase screen or a rewarded video, and runs the caller's
 * callback once a reward is granted. Building the object does all the work: the init block
 * inflates and shows the dialog and sets up both buttons. Choosing the video swaps the text for a
 * loading view and blocks cancelling until AdManager reports a load result.
 */
package com.ab.autoresizer.ads

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.ab.autoresizer.R
import com.ab.autoresizer.activities.PurchaseActivity
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback

class WatchAdDialog(context: Activity, callback: () -> Unit) {
    init {
        val dialogView: View = View.inflate(context, R.layout.dialog_show_ad, null)
        val builder = AlertDialog.Builder(context)
        builder.setView(dialogView)
        val showAlert = builder.create()
        // A transparent window background means only the inflated layout's own background is
        // visible.
        showAlert.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        showAlert.show()
        dialogView.findViewById<Button>(R.id.subscribe).setOnClickListener {
            showAlert.dismiss()
            context.startActivity(Intent(context, PurchaseActivity::class.java))
        }

        dialogView.findViewById<Button>(R.id.watchAd).setOnClickListener {
            dialogView.findViewById<LinearLayout>(R.id.textLayout).visibility = View.GONE
            dialogView.findViewById<LinearLayout>(R.id.loadingLayout).visibility = View.VISIBLE
            // The dialog can't be cancelled while the ad loads, so it stays open until the load
            // callback dismisses it.
            showAlert.setCancelable(false)

            AdManager.loadVideoAd { ad: RewardedAd, success: Boolean ->
                showAlert.dismiss()
                // Without a loaded ad the reward is granted straight away
                if (success)
                    ad.show(context, object: RewardedAdCallback() {
                        override fun onRewardedAdClosed() {
                        }

                        // Here the callback runs only when the user earns the reward, and closing
                        // the ad before that calls nothing.
                        override fun onUserEarnedReward(reward: RewardItem) {
                            callback()
                        }
                    })
                else
                    callback()
            }
        }
    }
}
