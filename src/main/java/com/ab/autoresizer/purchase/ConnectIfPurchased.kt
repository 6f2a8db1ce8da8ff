package com.ab.autoresizer.purchase

import android.app.Activity
import com.ab.autoresizer.activities.ConnectDropBoxActivity
import com.ab.autoresizer.activities.ConnectGoogleDriveActivity
import com.ab.autoresizer.activities.ConnectNASActivity
import com.ab.autoresizer.activities.ConnectOneDriveActivity

/**
 * Opens the connect screen of drive 0 Google Drive, 1 OneDrive, 2 Dropbox or 3 NAS for a user
 * with a purchase; anyone else gets the premium offer instead.
 */
class ConnectIfPurchased(activity: Activity, drive: Int) {
    init {
        if (AppPurchase.purchases.isEmpty()) {
            ShowPurchaseDialog(activity)
        } else {
            when (drive) {
                0 -> ConnectGoogleDriveActivity.start(activity)
                1 -> ConnectOneDriveActivity.start(activity)
                2 -> ConnectDropBoxActivity.start(activity)
                3 -> ConnectNASActivity.start(activity)
            }
        }
    }
}
