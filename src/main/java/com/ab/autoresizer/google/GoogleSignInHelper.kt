package com.ab.autoresizer.google

import android.content.Context
import signin.GoogleSignIn

object GoogleSignInHelper {

    /** Signs the Google account out and drops the Drive service built for it. */
    fun signOut(context: Context) {
        GoogleSignIn.signOut(context)
        GoogleDriveHelper.mDriveService = null
    }
}
