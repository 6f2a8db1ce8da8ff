// Replacement for the runtime-permissions helper (com.nabinbhandari.android.permissions), not served by any
// registry: asks for the missing permissions through PermissionRequestActivity and reports to the handler.
package com.nabinbhandari.android.permissions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object Permissions {

    /** Rationale and settings dialogs are not offered: callers pass no options. */
    class Options

    @JvmStatic
    fun check(
        context: Context,
        permissions: Array<String>,
        rationale: String?,
        options: Options?,
        handler: PermissionHandler
    ) {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            handler.onGranted()
            return
        }
        PermissionRequestActivity.pending = Pair(context, handler)
        val intent = Intent(context, PermissionRequestActivity::class.java)
            .putExtra(PermissionRequestActivity.EXTRA_PERMISSIONS, missing.toTypedArray())
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
