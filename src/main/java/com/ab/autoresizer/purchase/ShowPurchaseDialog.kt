package com.ab.autoresizer.purchase

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.Button
import com.ab.autoresizer.R
import com.ab.autoresizer.activities.PurchaseActivity
import com.ab.autoresizer.utils.Prefs

/**
 * Shows the premium offer as soon as it is constructed; its button opens PurchaseActivity.
 */
class ShowPurchaseDialog(activity: Activity) {
    init {
        val dialogView: View = View.inflate(activity, R.layout.dialog_purchase, null)
        val builder = AlertDialog.Builder(activity)
        builder.setView(dialogView)
        val showAlert = builder.create()
        dialogView.findViewById<Button>(R.id.getPremium).setOnClickListener {
            showAlert.dismiss()
            activity.startActivity(Intent(activity, PurchaseActivity::class.java))
        }
        dialogView.findViewById<Button>(R.id.notNow).setOnClickListener {
            showAlert.dismiss()
        }
        showAlert.show()
    }

    companion object {
        /**
         * Offers premium on every third call (one a dashboard start), and only to a user with no
         * purchase.
         */
        fun showIfConditionVerify(activity: Activity) {
            if (AppPurchase.purchases.isNotEmpty())
                return
            val starts = Prefs.getInt("PurchaseDialogStarts", 0) + 1
            Prefs.putInt("PurchaseDialogStarts", starts)
            if (starts % 3 == 0)
                ShowPurchaseDialog(activity)
        }
    }
}
