/*
 * Top-level helpers used across the app. They show toasts that replace the previous one, animate
 * and toggle views, and loop a storage-permission request until it is settled. They also map the
 * active network to WIFI, DATA or NONE and compare it with the backup setting, turn Image records
 * and paths into shareable URIs or backup files, load images with Glide, and report errors to
 * Crashlytics and Firestore. The only mutable state shared here is the two toast holders;
 * everything else reads system services, SettingsActivity.backUpOn or Prefs on each call.
 */
package com.ab.autoresizer.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.documentfile.provider.DocumentFile
import com.ab.autoresizer.R
import com.ab.autoresizer.activities.SettingsActivity
import com.ab.autoresizer.background.Files
import com.ab.autoresizer.database.entities.Image
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.FirebaseFirestore
import com.google.gson.Gson
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Calendar
import java.util.Date
import java.util.HashMap

/**
 * Codes returned by getNetworkType and stored as the backup setting; getNetworkType only ever
 * returns NONE, WIFI or DATA, while BOTH is meaningful only as a setting.
 */
val NONE = -1
val WIFI = 0
val BOTH = 1
val DATA = 2

fun sendEvent(context: Context, eventName: String) {
    FirebaseAnalytics.getInstance(context).logEvent(eventName, null)
}

/**
 * Holders for the last toast from each showToast variant, so a new message cancels the one still
 * on screen instead of queuing behind it.
 */
private var toast: Toast? = null
private var ctoast: Toast? = null

fun Context.showToast(message: String) {
    toast?.cancel()
    // The application context is used so the toast kept in a top-level variable does not reference
    // an Activity.
    toast = Toast.makeText(applicationContext, message, Toast.LENGTH_LONG)
    toast?.show()
}

suspend fun CoroutineScope.showToast(context: Context, message: String) {
    // Toasts are created and shown on the main thread because callers of this variant may be on a
    // background dispatcher.
    withContext(Dispatchers.Main) {
        ctoast?.cancel()
        ctoast = Toast.makeText(context.applicationContext, message, Toast.LENGTH_LONG)
        ctoast?.show()
    }
}

fun View.showAnimation(duration: Long) {
    // The scale is reset to 0 and scaleXBy/scaleYBy add 1, so the view grows from nothing to full
    // size over duration milliseconds.
    scaleX = 0F
    scaleY = 0F
    animate().scaleXBy(1F)
        .scaleYBy(1F)
        .setDuration(duration)
        .start()
}

fun View.hide() {
    visibility = View.GONE
}

fun View.show() {
    visibility = View.VISIBLE
}

/**
 * Requests read and write storage, plus media location on Android 10 and above. onGranted runs
 * only when all are granted.
 */
fun Activity.getPermission(onGranted: () -> Unit) {
    val permissions =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) mutableListOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_MEDIA_LOCATION
        )
        else mutableListOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    Dexter.withContext(this).withPermissions(permissions)
        .withListener(object : MultiplePermissionsListener {
            override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                if (report.areAllPermissionsGranted()) {
                    onGranted()
                } else if (report.isAnyPermissionPermanentlyDenied) {
                    // A permanent denial cannot be asked again from here, so the user is told to
                    // use settings and the Activity closes.
                    showToast("Goto settings and allow read external storage permission")
                    finish()
                } else {
                    // An ordinary denial relaunches the whole request, so the dialog keeps
                    // returning until the user grants or permanently denies.
                    getPermission(onGranted)
                }
            }

            // Continues straight to the system dialog without showing any rationale UI.
            override fun onPermissionRationaleShouldBeShown(
                permissions: MutableList<PermissionRequest>,
                token: PermissionToken
            ) = token.continuePermissionRequest()

        })
        .check()
}

/**
 * Wi-Fi is tested before cellular, so a network reporting both counts as WIFI. Any other
 * transport, such as ethernet, and a missing network or capabilities all give NONE.
 */
fun getNetworkType(context: Context) : Int {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val activeNetwork = connectivityManager.activeNetwork ?: return NONE
        val nc = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return NONE
        return when{
            nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> WIFI
            nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> DATA
            else -> NONE
        }
    }
    // Pre-M path: uses the legacy network type; a null activeNetworkInfo or another type falls
    // through to NONE.
    connectivityManager.activeNetworkInfo?.also {
        if (it.type == ConnectivityManager.TYPE_WIFI) return WIFI
        if (it.type == ConnectivityManager.TYPE_MOBILE) return DATA
    }
    return NONE
}

fun isNetworkConnected(context: Context) : Boolean {
    val  networkType = getNetworkType(context)
    return networkType == WIFI || networkType == DATA
}

fun isNetworkSettingsOkay(context: Context): Boolean {
    // A setting of NONE, or any value besides BOTH, WIFI and DATA, makes the check below false
    // whatever the connection.
    val backUpOn = SettingsActivity.backUpOn
    val networkType = getNetworkType(context)
    // True for a BOTH setting with any connection, a WIFI setting on Wi-Fi or a DATA setting on
    // mobile data.
    return (backUpOn == BOTH && networkType != NONE) || (backUpOn == WIFI && networkType == WIFI) || (backUpOn == DATA && networkType == DATA)
}

/**
 * Case-insensitive "tree" anywhere plus a colon; a document-tree style content URI passes, while a
 * plain path such as /storage/emulated/0/a.jpg has neither and fails.
 */
fun String.isTreePath() = this.contains("tree", true) && this.contains(":")

/**
 * A content Uri that another app can read when the intent grants it: a tree URI as itself, a file
 * path through the app's FileProvider.
 */
fun Context.shareUri(path: String): Uri =
    if (path.isTreePath()) path.toUri() else FileProvider.getUriForFile(this, "$packageName.fileprovider", File(path))

/**
 * Strategy 1 uses the compressed copy; any other value uses the original.
 */
fun Image.getBackUpFile(context: Context, syncStrategy: Int): File? {
    return when {
        // Document (tree) paths are copied to a temporary file in app storage
        syncStrategy == 1 && compressedPath.isTreePath() -> {
            val file = DocumentFile.fromSingleUri(context, compressedPath.toUri())
            if (file == null || !file.exists()) null
            else {
                // The temporary copy is named by the current time in milliseconds inside filesDir;
                // on success it is left there for the caller, and nothing here deletes it later.
                val cacheFile = File(context.filesDir, Calendar.getInstance().timeInMillis.toString() + ".jpg")
                cacheFile.createNewFile()
                val result = Files.copyFile(context.contentResolver, file.uri, cacheFile)
                if (result == Files.SUCCESS) cacheFile else { cacheFile.delete(); null }
            }
        }
        // Plain paths are wrapped as File without checking that they exist.
        syncStrategy == 1 && !compressedPath.isTreePath() -> File(compressedPath)
        else -> File(originalPath)
    }
}

/**
 * A null uri leaves the view unchanged. Tree paths go to Glide as a Uri, others as a string. Both
 * caches are skipped so every call decodes from the source, and a 0.2-scale thumbnail loads
 * alongside the full image.
 */
fun ImageView.glideSmall(uri: String?) {
    uri ?: return
    val request =
        if (uri.isTreePath()) {
            Glide.with(this).load(uri.toUri())
        } else {
            Glide.with(this).load(uri)
        }
    request
        .diskCacheStrategy(DiskCacheStrategy.NONE)
        .skipMemoryCache(true)
        .thumbnail(0.2f)
        .into(this)
}

fun ImageView.glideLarge(uri: Uri) {
    // Clears the current picture first so the previous image is not shown while the new one loads.
    setImageURI(null)
    Glide.with(this)
        .asDrawable()
        .load(uri)
        .diskCacheStrategy(DiskCacheStrategy.NONE)
        .skipMemoryCache(true)
        .thumbnail(1F)
        .into(object : CustomTarget<Drawable>() {
            // Empty, so the view keeps the last drawable when Glide clears the target.
            override fun onLoadCleared(placeholder: Drawable?) {}
            // The drawable is set by hand through a CustomTarget, and any exception thrown while
            // setting it is printed rather than propagated.
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                try {
                    setImageDrawable(resource)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        })
}

/**
 * Same manual-target loading as the Uri overload, with a placeholder while loading. Caching is
 * switched off only when noCache is true; otherwise Glide's default caching applies.
 */
fun ImageView.glideLarge(uri: String, noCache: Boolean = false) {
    setImageURI(null)
    val request =
        if (uri.isTreePath()) {
            Glide.with(this).asDrawable().placeholder(R.drawable.ic_placeholder).load(uri.toUri())
        } else {
            Glide.with(this).asDrawable().placeholder(R.drawable.ic_placeholder).load(uri)
        }
    if (noCache) {
        request.diskCacheStrategy(DiskCacheStrategy.NONE)
        request.skipMemoryCache(true)
    }
    request
        .thumbnail(1F)
        .into(object : CustomTarget<Drawable>() {
            override fun onLoadCleared(placeholder: Drawable?) {}
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                try {
                    setImageDrawable(resource)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        })
}

/**
 * Uses the system-wide density and truncates; at density 2.75, 10 dp gives 27.5, which becomes 27
 * px.
 */
fun dpToPx(dp: Int): Int {
    return (dp * Resources.getSystem().displayMetrics.density).toInt()
}

/**
 * The inverse with truncation: 27 px at density 2.75 is 9.8, which becomes 9 dp, so a round trip
 * can lose a unit.
 */
fun pxToDp(px: Int): Int {
    return (px / Resources.getSystem().displayMetrics.density).toInt()
}

/**
 * Writes to standard output with a fixed prefix; nothing is sent to Firebase.
 */
fun log(message: String) {
    println("Compression Service :: $message")
}

/**
 * Records the exception in Crashlytics and writes a Gson-serialized copy with the message and
 * device fields to Exceptions/<session>/Exceptions/<auto id>. When Prefs has no "Session" value,
 * the default built from the current time is used as the session key, and the write result is not
 * observed.
 */
fun exceptionLog(message: String, e: Throwable) {
    val session = Prefs.getString("Session", "Session ${Date().time}")
    val data = HashMap<String, Any>()
    data["Error"] = Gson().toJson(e)
    data["Message"] = message
    data["Time"] = System.currentTimeMillis()
    data["Android VERSION"] = Build.VERSION.SDK_INT
    data["Device"] = Build.DEVICE
    data["Device MANUFACTURER"] = Build.MANUFACTURER
    data["Device MODEL"] = Build.MODEL
    data["Device PRODUCT"] = Build.PRODUCT
    FirebaseCrashlytics.getInstance().recordException(e)
    FirebaseFirestore.getInstance().collection("Exceptions")
        .document(session)
        .collection("Exceptions")
        .document()
        .set(data)
}

/**
 * Same report without a message, stored under Crashes. callback runs once the Firestore write
 * settles, whether it succeeds or fails, so the caller can proceed either way.
 */
fun errorLog(e: Throwable, callback: () -> Unit) {
    val session = Prefs.getString("Session", "Session ${Date().time}")
    val data = HashMap<String, Any>()
    data["Error"] = Gson().toJson(e)
    data["Time"] = System.currentTimeMillis()
    data["Android VERSION"] = Build.VERSION.SDK_INT
    data["Device"] = Build.DEVICE
    data["Device MANUFACTURER"] = Build.MANUFACTURER
    data["Device MODEL"] = Build.MODEL
    data["Device PRODUCT"] = Build.PRODUCT
    FirebaseCrashlytics.getInstance().recordException(e)
    FirebaseFirestore.getInstance().collection("Crashes")
        .document(session)
        .collection("Crashes")
        .document()
        .set(data)
        .addOnSuccessListener { callback() }
        .addOnFailureListener { callback() }
}
