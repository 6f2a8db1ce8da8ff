/*
 * Chooses the first screen at launch and then closes itself. Onboarding comes first, then the
 * permissions screen if any storage permission is missing, and otherwise the dashboard.
 * checkPermissionRequired sits in the companion object, so it can be called with any Context.
 */
package com.ab.autoresizer.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.ab.autoresizer.locale.AppLocale
import com.ab.autoresizer.onboard.OnBoardActivity

class SplashActivity : AppCompatActivity() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(AppLocale.setLocale(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Branches are tested in order, so a user who still needs onboarding goes there even when
        // permissions are missing.
        when {
            OnBoardActivity.showOnBoard() -> {
                startActivity(Intent(this, OnBoardActivity::class.java))
            }
            checkPermissionRequired(this) -> {
                startActivity(Intent(this, PermissionsActivity::class.java))
            }
            else -> {
                startActivity(Intent(this, DashboardActivity::class.java))
            }
        }
        // Finishing right after starting the target takes the splash off the back stack, so Back
        // does not return to it.
        finish()
    }

    companion object {

        /**
         * Returns true at the first permission not granted and false only when all are granted;
         * from API 29, ACCESS_MEDIA_LOCATION is also checked, so granted storage with denied media
         * location still returns true.
         */
        fun checkPermissionRequired(context: Context): Boolean {

            @Suppress("DEPRECATION")
            val permissionToCheck = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mutableListOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_MEDIA_LOCATION
                )
            } else {
                mutableListOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            }

            for (i in 0 until permissionToCheck.size) {
                if (ContextCompat.checkSelfPermission(
                        context,
                        permissionToCheck[i]
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return true
                }
            }
            return false
        }


    }


}
