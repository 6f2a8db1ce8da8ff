// Replacement for the runtime-permissions helper (com.nabinbhandari.android.permissions): the result callback.
package com.nabinbhandari.android.permissions

import android.content.Context

abstract class PermissionHandler {

    abstract fun onGranted()

    open fun onDenied(context: Context?, deniedPermissions: ArrayList<String>?) {
    }
}
