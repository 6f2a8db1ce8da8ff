/*
 * Asks the user, through a dialog and then the system folder picker, for access to a document tree
 * such as an SD card root, and reports the outcome through callBack. Building the object shows the
 * dialog at once. The host must then pass its activity results to onResult, which persists the
 * grant and stores the tree URI.
 */
package com.ab.autoresizer.sdcardpermission

import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
import android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.ab.autoresizer.activities.SettingsActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics

class SDCardPermission(
    val context: Context,
    val activity: FragmentActivity? = null,
    val fragment: Fragment? = null,
    val callBack: (result: Boolean) -> Unit
) {

    /**
     * Tags the picker launch so that onResult can tell its result apart from other results the
     * host receives.
     */
    private val DCIM_REQ_CODE = 9897

    init {
        val builder =
            AlertDialog.Builder(context)
        builder.setTitle("Permission")
        builder.setMessage("Allow permission to access SD card root")
        // The dialog is not cancelable, so it closes only through Allow or Cancel.
        builder.setCancelable(false)
        builder.setPositiveButton("Allow") { _, _ ->
            activity?.startActivityForResult(
                Intent(Intent.ACTION_OPEN_DOCUMENT_TREE),
                DCIM_REQ_CODE
            )
            // If neither activity nor fragment was given, Allow launches nothing and callBack is
            // not called.
            fragment?.startActivityForResult(
                Intent(Intent.ACTION_OPEN_DOCUMENT_TREE),
                DCIM_REQ_CODE
            )
        }
        builder.setNegativeButton("Cancel") { _, _ ->
            callBack(false)
        }
        builder.show()
    }

    fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes are ignored; a cancelled picker or a result without a tree reports false.
        if (requestCode == DCIM_REQ_CODE && (resultCode != RESULT_OK || data?.data == null)) callBack(false)
        if (requestCode == DCIM_REQ_CODE && resultCode == RESULT_OK && data != null) {
            try {
                val treeUri = data.data
                if (treeUri != null) {
                    // Grants and then persists read and write access so the tree stays usable
                    // after the app restarts; any failure here goes to the catch, which reports
                    // false.
                    context.grantUriPermission(context.packageName, treeUri,
                        FLAG_GRANT_WRITE_URI_PERMISSION or FLAG_GRANT_READ_URI_PERMISSION
                    )

                    // Take persistable URI permission on the selected tree
                    context.contentResolver.takePersistableUriPermission(
                        treeUri,
                        FLAG_GRANT_WRITE_URI_PERMISSION or FLAG_GRANT_READ_URI_PERMISSION
                    )
                    // Saves the tree URI as a string in a field on SettingsActivity for later use.
                    SettingsActivity.sdCardPath = treeUri.toString()
                    callBack(true)
                }
            } catch (ex: Exception) {
                // Reports false and logs the exception to Crashlytics.
                callBack(false)
                FirebaseCrashlytics.getInstance().recordException(ex)
            }
        }
    }

}
