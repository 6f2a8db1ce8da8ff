// Replacement for the runtime-permissions helper (com.nabinbhandari.android.permissions): a transparent
// Activity that requests the permissions, closes, and tells the pending PermissionHandler the outcome.
// The manifest declares it with android:theme="@android:style/Theme.Translucent.NoTitleBar".
package com.nabinbhandari.android.permissions

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.app.ActivityCompat

class PermissionRequestActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val permissions = intent.getStringArrayExtra(EXTRA_PERMISSIONS) ?: emptyArray()
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_CODE) return
        val denied = ArrayList<String>()
        permissions.forEachIndexed { i, permission ->
            if (grantResults.getOrNull(i) != PackageManager.PERMISSION_GRANTED) denied.add(permission)
        }
        val (context, handler) = pending ?: return finish()
        pending = null
        finish()
        if (denied.isEmpty()) handler.onGranted() else handler.onDenied(context, denied)
    }

    companion object {
        internal const val EXTRA_PERMISSIONS = "permissions"
        private const val REQUEST_CODE = 4321

        /** The caller's context and handler of the request in progress. */
        internal var pending: Pair<Context, PermissionHandler>? = null
    }
}
