/*
 * Uploads the app's images to one destination picked by an integer drive code, from a foreground
 * service that keeps a progress notification up to date. onStartCommand reads the drive from the
 * start intent and starts one coroutine on the IO dispatcher. That coroutine merges the database
 * records with the images in ImagesRepo and drops those already backed up to that drive. It then
 * compresses each remaining image when syncStrategy is 1 and uploads it. Progress reaches a bound
 * client through callBack and the notification, and the notification's Cancel action restarts the
 * service without a drive, which cancels the job.
 */
package com.ab.autoresizer.background

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.ab.autoresizer.R
import com.ab.autoresizer.activities.SettingsActivity
import com.ab.autoresizer.database.ImageHelper
import com.ab.autoresizer.database.entities.Image
import com.ab.autoresizer.dropbox.DropBoxAPI
import com.ab.autoresizer.google.GoogleDrive
import com.ab.autoresizer.google.GoogleDriveHelper
import com.ab.autoresizer.nas.NasDriveHelper
import com.ab.autoresizer.onedrive.OneDrive
import com.ab.autoresizer.onedrive.OneDriveHelper
import com.ab.autoresizer.repo.ImagesRepo
import com.ab.autoresizer.utils.getBackUpFile
import com.ab.autoresizer.utils.isNetworkSettingsOkay
import com.ab.autoresizer.utils.isTreePath
import com.ab.autoresizer.utils.log
import com.ab.autoresizer.utils.showToast

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UploadingService : Service() {

    /**
     * Running upload coroutine; while it is active a new start with a drive only shows a toast,
     * and the stop branch and onDestroy cancel it.
     */
    private var job: Job? = null
    /**
     * Assigned only in startWorking, so it must not be read before a run starts.
     */
    private lateinit var googleDrive: GoogleDrive
    private var oneDrive: OneDrive? = null


    private val NOTIFICATION_ID = 5003
    private val binder = UploadingServiceBinder()
    /**
     * Both strategies are read once when the service object is created; the loop compares them
     * against 0 and 1.
     */
    private val saveStrategy = SettingsActivity.saveStrategy
    private val syncStrategy = SettingsActivity.syncStrategy
    /**
     * -1 means no drive chosen; uploadImage maps 0, 1, 2 and 3 to Google Drive, OneDrive, Dropbox
     * and the NAS.
     */
    private var drive = -1


    /**
     * Replaced with a new object on the main thread before each progress callback, so a client
     * that binds mid-run can read the latest state.
     */
    var updateObject = UpdateObject()

    /**
     * Null when no client is bound; progress then shows only in the notification.
     */
    var callBack: UploadingServiceCallBack? = null

    /**
     * Hands the service instance itself to clients that bind in the same process, so they can set
     * callBack and read updateObject.
     */
    inner class UploadingServiceBinder : Binder() {
        val service: UploadingService
            get() = this@UploadingService
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val dr = intent?.getIntExtra("Drive", -1)

        // An intent without a "Drive" extra, such as the one sent by the notification's Cancel
        // action, reads as -1 and falls to the stop branch; a second start with a drive while a
        // job is running only shows a toast.
        if ((dr == null || dr != -1) && job?.isActive != true) {
            // Stores the drive on the service, where both the backed-up filter and uploadImage
            // read it.
            drive = dr!!
            startWorking()
        } else if ((dr == null || dr != -1) && job?.isActive == true) {
            showToast("Already Running")
        } else {
            // Cancel path: ends the service, cancels the job and reports onComplete(false) to a
            // bound client.
            stopSelf()
            job?.cancel()
            callBack?.onComplete(false)
        }
        // The system does not recreate the service after killing it, so an interrupted run is not
        // resumed on its own.
        return START_NOT_STICKY
    }

    private fun startWorking() {
        googleDrive = GoogleDrive(this, null, {
            log(it)
        })
        oneDrive = OneDrive(this, null, {
            log(it)
        })
        googleDrive.isSignIn(this)

        // Called before the coroutine starts so startForeground runs right away after a
        // startForegroundService call; max and current of 0 show no progress bar.
        showNotification("Preparing to upload...", 0, 0)
        // GlobalScope ties the job to no lifecycle, so only the explicit cancel calls stop it
        // before the loop ends.
        job = GlobalScope.launch(Dispatchers.IO + CoroutineName("UploadingImages")) {

            //get images from records
            val images = ImageHelper.getCompressedImages().toMutableList()
            // Paths already in the records keep repo images from being added twice; with records
            // holding /a.jpg and a repo of /a.jpg and /b.jpg, only /b.jpg is added.
            val recordedPaths = images.map { it.originalPath }

            //add images not from record
            ImagesRepo.images.value?.filter { it.originalSize > 0 }?.forEach {
                if (!recordedPaths.contains(it.originalPath)) {
                    images.add(ImageHelper.getImage(it))
                }
            }

            //Filter already backed up
            val backedUpPaths = ImageHelper.getBackedUpImages(drive).map { it.originalPath }
            // Drops images whose original path is already recorded as backed up to the current
            // drive.
            var toUpload = images.filter { !backedUpPaths.contains(it.originalPath) }

            // The branches differ only by syncStrategy: 1 compresses before uploading, 0 uploads
            // as is, and a strategy pair outside 0 and 1 skips the image. UI updates run on Main
            // through withContext, which suspends the loop until they finish; index is zero-based,
            // so the first of 5 images shows 0 of 5.
            toUpload.forEachIndexed { index, it ->
                if (saveStrategy == 0 && syncStrategy == 1) {
                    withContext(Dispatchers.Main) {
                        updateObject = UpdateObject(
                                it, index, toUpload.size, "Image is compressing"
                        )
                        callBack?.onProgress(updateObject)
                        showNotification("Compressing Image ", toUpload.size, index)
                    }
                    //compress
                    compressImage(it)

                    withContext(Dispatchers.Main) {
                        updateObject = UpdateObject(it, index, toUpload.size, "Image is uploading")
                        callBack?.onProgress(updateObject)
                        showNotification("Uploading Image ", toUpload.size, index)
                    }

                    //upload
                    uploadImage(it)
                } else if (saveStrategy == 0 && syncStrategy == 0) {
                    withContext(Dispatchers.Main) {
                        updateObject = UpdateObject(it, index, toUpload.size, "Image is uploading")
                        callBack?.onProgress(updateObject)
                        showNotification("Uploading Image ", toUpload.size, index)
                    }
                    //skip compression

                    //upload
                    uploadImage(it)
                } else if (saveStrategy == 1 && syncStrategy == 1) {
                    withContext(Dispatchers.Main) {
                        updateObject = UpdateObject(
                                it, index, toUpload.size, "Image is compressing"
                        )
                        callBack?.onProgress(updateObject)
                        showNotification("Compressing Image ", toUpload.size, index)
                    }


                    //compress
                    compressImage(it)

                    withContext(Dispatchers.Main) {
                        updateObject = UpdateObject(it, index, toUpload.size, "Image is uploading")
                        callBack?.onProgress(updateObject)
                        showNotification("Uploading Image ", toUpload.size, index)
                    }
                    //upload
                    uploadImage(it)
                } else if (saveStrategy == 1 && syncStrategy == 0) {


                    withContext(Dispatchers.Main) {
                        updateObject = UpdateObject(it, index, toUpload.size, "Image is uploading")
                        callBack?.onProgress(updateObject)
                        showNotification("Uploading Image ", toUpload.size, index)
                    }

                    //skip compression
                    //upload
                    uploadImage(it)
                }
            }
            delay(1000)
            // Reports true only when there was nothing to upload, and runs on the IO thread,
            // unlike the progress callbacks.
            callBack?.onComplete(toUpload.isEmpty())
            stopSelf()
        }

    }


    /**
     * Returns false when the network settings check fails, no backup file exists, OneDrive answers
     * 401 or the NAS check fails. Otherwise it returns true, including when the image is already
     * flagged as backed up to the drive or the drive code matches no branch.
     */
    private suspend fun uploadImage(original: Image): Boolean {
        //check network settings
        if (!isNetworkSettingsOkay(this)) return false
        //get image and file
        val image = ImageHelper.getImage(original)
        // The image is re-read so its current backup flags decide whether to upload; when
        // syncStrategy is 1 and the compressed path is a tree path, the file is deleted on every
        // return after this line.
        val file = image.getBackUpFile(this, syncStrategy) ?: return false
        //upload
        when {
            drive == 0 && !image.googleBackup -> {
                GoogleDriveHelper.uploadImages(
                        this,
                        image,
                        file,
                        getString(R.string.app_name)
                )
            }
            drive == 1 && !image.oneDriveBackup -> {
                val check = OneDriveHelper.uploadLargeImage(
                        this,
                        image,
                        file,
                        getString(R.string.app_name)
                )
                // HTTP 401 Unauthorized is the only OneDrive result checked; any other status
                // falls through as success.
                if (check.first == 401) {
                    if (syncStrategy == 1 && original.compressedPath.isTreePath()) file.delete()
                    return false
                }
            }
            drive == 2 && !image.dropBoxBackup -> {
                DropBoxAPI.uploadImage(
                        this,
                        image,
                        file
                )
            }
            drive == 3 && !image.nasDriveBackup -> {
                // The NAS is probed first so an unreachable share stops this image before an
                // upload is tried.
                if (!NasDriveHelper.checkNas()) {
                    if (syncStrategy == 1 && original.compressedPath.isTreePath()) file.delete()
                    return false
                } else {
                    NasDriveHelper.uploadImages(
                            this,
                            image,
                            file,
                            getString(R.string.app_name)
                    )
                }
            }

        }

        //delete file if remove
        if (syncStrategy == 1) {
            if (original.compressedPath.isTreePath()) {
                file.delete()
            }
        }

        return true
    }

    /**
     * Skips work when the stored record already says compressed; the nullable flag is compared
     * with true, so null counts as not compressed. Success means the status in the pair's second
     * value equals COMPRESSED_SUCCESSFULLY.
     */
    private suspend fun compressImage(original: Image): Boolean {
        val image = ImageHelper.getImage(original)
        if (image.compressed == true) {
            return true
        }
        val res = Files.compressImage(applicationContext, original)
        return res.second == Files.COMPRESSED_SUCCESSFULLY
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the upload coroutine when the service is destroyed, since GlobalScope would
        // otherwise keep it running.
        job?.cancel()
    }

/* Used to build and start foreground service. */
    private fun showNotification(text: String, max: Int, current: Int, infinite: Boolean = false) {

        // Starting the service without a drive from the "Cancel" action stops the upload
        val notificationIntent = Intent(this, UploadingService::class.java)
        notificationIntent.setClass(this, UploadingService::class.java)

        // Request code 10042 with FLAG_CANCEL_CURRENT replaces the previous Cancel intent on each
        // update; on Android O and later it targets startForegroundService, matching how start
        // launches the service.
        val contentIntent =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) PendingIntent.getForegroundService(
                        this, 10042,
                        notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT
                )
                else PendingIntent.getService(
                        this, 10042,
                        notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT
                )


        val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager


        // On Android O and later the notification is posted to the channel with id Default.
        val builder = NotificationCompat.Builder(this, "Default")
        builder.setSmallIcon(R.drawable.ic_logo)
        builder.setContentTitle("${getString(R.string.app_name)} | Uploading Images")
        builder.setContentText(text)
        builder.setStyle(NotificationCompat.BigTextStyle().bigText(text))
        builder.priority = NotificationCompat.PRIORITY_DEFAULT
        builder.setProgress(max, current, infinite)
        builder.addAction(0, "Cancel", contentIntent)
        // Reusing NOTIFICATION_ID replaces the one notification on each call and keeps the service
        // in the foreground.
        startForeground(NOTIFICATION_ID, builder.build())
    }

    /**
     * Progress snapshot for clients: index is zero-based within total, the size of the upload
     * list, and the defaults describe the state before the first image.
     */
    class UpdateObject(
            var image: Image? = null,
            var index: Int = 0,
            var total: Int = 0,
            var message: String = "Initializing..."
    )


    companion object {
        /**
         * Android O and later require startForegroundService for a background start, and the
         * service then calls startForeground from startWorking.
         */
        fun start(context: Context, drive: Int) {
            // we call service to start from here
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(
                        Intent(
                                context,
                                UploadingService::class.java
                        ).putExtra("Drive", drive)
                )
            } else {
                context.startService(
                        Intent(
                                context,
                                UploadingService::class.java
                        ).putExtra("Drive", drive)
                )
            }
        }
    }


}
