/*
 * Requests storage permissions and, once they are granted, refreshes the image repository and
 * moves on to DashboardActivity. onCreate shows the SD-card card only when ExternalStorage reports
 * more than one storage root, and it wires the grant button to permission. On such devices,
 * granting the runtime permissions also starts an SDCardPermission flow whose result comes back
 * through onActivityResult. For that reason sdCardPermission must be stored before the result
 * arrives, and only a true result continues to the dashboard.
 */
package com.ab.autoresizer.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ab.autoresizer.R
import com.ab.autoresizer.locale.AppLocale
import com.ab.autoresizer.repo.ImagesRepo
import com.ab.autoresizer.sdcardpermission.SDCardPermission
import com.ab.autoresizer.utils.ExternalStorage
import com.ab.autoresizer.utils.hide
import com.ab.autoresizer.utils.show
import com.nabinbhandari.android.permissions.PermissionHandler
import com.nabinbhandari.android.permissions.Permissions
import kotlinx.android.synthetic.main.activity_permissions.*

class PermissionsActivity : AppCompatActivity() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(AppLocale.setLocale(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permissions)
        if (ExternalStorage.getAllStorage(this).size > 1) {
            sdCardPermissionCard.show()
        } else {
            sdCardPermissionCard.hide()
        }

        grantButton.setOnClickListener { permission {} }
    }

    // Stays null until the runtime permissions are granted on a device with more than one storage
    // root; onActivityResult forwards to it only after that.
    private var sdCardPermission: SDCardPermission? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        sdCardPermission?.onResult(requestCode, resultCode, data)
    }

    private fun permission(onGranted: () -> Unit) {
        // ACCESS_MEDIA_LOCATION is requested only on Android 10 (Q) and later, where that
        // permission exists.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_MEDIA_LOCATION
            )
        } else {
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }
        Permissions.check(this, permissions, null, null, object : PermissionHandler() {
            override fun onGranted() {
                if (ExternalStorage.getAllStorage(this@PermissionsActivity).size > 1) {
                    sdCardPermission =
                        SDCardPermission(
                            this@PermissionsActivity,
                            this@PermissionsActivity,
                            null
                        ) {
                            if (it) {
                                // The refresh is started asynchronously before leaving, and finish
                                // removes this screen so Back from the dashboard does not return
                                // to it.
                                ImagesRepo.updateImagesAsync()
                                startActivity(
                                    Intent(
                                        this@PermissionsActivity,
                                        DashboardActivity::class.java
                                    )
                                )
                                finish()
                            }
                        }
                } else {
                    // Single-storage path: with no SD card to authorize, it goes straight to the
                    // dashboard after the runtime grant.
                    ImagesRepo.updateImagesAsync()
                    startActivity(Intent(this@PermissionsActivity, DashboardActivity::class.java))
                    finish()
                }
            }

            override fun onDenied(context: Context?, deniedPermissions: java.util.ArrayList<String>?) {
                // A denial restarts the whole check at once, so the user is asked again until
                // every permission is granted.
                permission(onGranted)
            }
        })
    }
}
