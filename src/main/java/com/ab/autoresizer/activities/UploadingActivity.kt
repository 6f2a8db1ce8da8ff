/*
 * Shows the progress of an image upload that runs in UploadingService and lets the user stop it or
 * leave the screen while it continues. On create it checks the network, asks for storage
 * permissions through Dexter, and only then starts the service with the drive number from the
 * launching intent. While resumed it binds to the service, registers itself as the callback and at
 * once draws the service's latest update; on pause it clears that callback and unbinds. Progress
 * and completion reports reach it through UploadingServiceCallBack and are applied on the UI
 * thread with runOnUiThread.
 */
package com.ab.autoresizer.activities

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ab.autoresizer.R
import com.ab.autoresizer.background.UploadingService
import com.ab.autoresizer.background.UploadingServiceCallBack
import com.ab.autoresizer.locale.AppLocale
import com.ab.autoresizer.repo.ImagesRepo
import com.ab.autoresizer.utils.glideSmall
import com.ab.autoresizer.utils.isNetworkSettingsOkay
import com.ab.autoresizer.utils.sendEvent
import com.ab.autoresizer.utils.showToast
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

class UploadingActivity : AppCompatActivity(), ServiceConnection, UploadingServiceCallBack {

    companion object {
        /**
         * The drive number travels under the "Drive" extra, which onCreate reads back with -1 as
         * the default when it is absent.
         */
        fun start(context: Context, drive: Int) {
            context.startActivity(Intent(context, UploadingActivity::class.java).putExtra("Drive", drive))
        }
    }

    private var uploadingService: UploadingService? = null
    /**
     * The base context is passed through AppLocale.setLocale before any layout or string is
     * loaded.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(AppLocale.setLocale(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_uploading)
        val context = this@UploadingActivity
        sendEvent(context, "upload_images")
        // The network check comes before the permission request, so with no network no dialog
        // appears and the service is never started.
        if (!isNetworkSettingsOkay(context)) {
            showToast("No Network available to upload images")
            finish()
            return
        }
        permission {
            UploadingService.start(context, intent.getIntExtra("Drive", -1))
        }
        findViewById<Button>(R.id.stopUploading).setOnClickListener {
            // Stop ends the service as well as the screen, while minimize only finishes the screen
            // and leaves the service running.
            stopService(Intent(context, UploadingService::class.java))
            context.finish()
        }
        findViewById<Button>(R.id.minimizeUploading).setOnClickListener {
            context.finish()
        }
    }

    /**
     * Read and write storage are requested together: if all are granted, onGranted runs; if any is
     * permanently denied, a toast is shown and the screen closes; otherwise the method calls
     * itself to prompt again, until one of the first two outcomes occurs.
     */
    private fun permission(onGranted: () -> Unit) {
        Dexter.withContext(this)
                .withPermissions(
                        mutableListOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        ,
                )
                .withListener(object : MultiplePermissionsListener {
                    override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                        if (report.areAllPermissionsGranted()) onGranted() else if (report.isAnyPermissionPermanentlyDenied) {
                            showToast("Goto settings and allow read external storage permission")
                            finish()

                        } else permission(onGranted)
                    }

                    override fun onPermissionRationaleShouldBeShown(permissions: MutableList<PermissionRequest>, token: PermissionToken) {
                        // Continuing without a rationale lets the system permission dialog appear
                        // directly.
                        token.continuePermissionRequest()

                    }
                }).check()

    }

    /**
     * Back is ignored, so the screen closes only through the two buttons, a denied permission or
     * onComplete.
     */
    override fun onBackPressed() {
        //do nothing
    }


    override fun onResume() {
        super.onResume()
        // BIND_AUTO_CREATE creates the service if it is not running, and each bind here is paired
        // with the unbind in onPause.
        bindService(Intent(this, UploadingService::class.java), this, BIND_AUTO_CREATE)

    }

    override fun onPause() {
        super.onPause()
        // The bind of onResume is released even when it has not connected yet. The callback is
        // cleared first so the service stops calling into a paused screen.
        uploadingService?.callBack = null
        unbindService(this)

    }


    override fun onServiceConnected(componentName: ComponentName?, binder: IBinder?) {
        // The cast assumes the binder is an UploadingServiceBinder and throws ClassCastException
        // for any other binder.
        uploadingService = (binder as UploadingService.UploadingServiceBinder).service
        uploadingService
                ?.let {
                    it.callBack = this
                    uploadingService
                            ?.let {
                                // Replaying the service's stored update fills the screen at once
                                // instead of waiting for the next progress report.
                                onProgress(it.updateObject)
                            }
                }
    }

    override fun onServiceDisconnected(componentName: ComponentName?) {
    }

    override fun onProgress(updateObject: UploadingService.UpdateObject?) {
        // A null update has nothing to draw, so the views keep their current content.
        updateObject ?: return
        runOnUiThread {


            findViewById<TextView>(R.id.currentRunningTask).apply {
                text = updateObject.message

            }
            // The compressed file is shown once it exists, and the original otherwise.
            findViewById<ImageView>(R.id.currentImage).glideSmall(
                    if (updateObject.image?.compressedPath != null) updateObject.image?.compressedPath
                    else
                        updateObject.image?.originalPath)

            findViewById<ProgressBar>(R.id.progressBar).max = updateObject.total
            findViewById<ProgressBar>(R.id.progressBar).progress = updateObject.index
            // The text is one-based while the bar uses the raw index: index 2 of total 5 shows
            // "3/5" while the bar sits at 2 of 5. Index 0 with total 0 shows "Loading...".
            findViewById<TextView>(R.id.progressText).text = if (updateObject.index == 0 && updateObject.total == 0) "Loading..." else
                "${updateObject.index+1}/${updateObject.total}"

        }

    }

    /**
     * The image list is refreshed before the screen closes, with a toast only when there was
     * nothing to upload.
     */
    override fun onComplete(noImage: Boolean) {
        runOnUiThread {
            if (noImage) showToast("No image to upload")
            ImagesRepo.updateImagesAsync()
            finish()
        }
    }
}
