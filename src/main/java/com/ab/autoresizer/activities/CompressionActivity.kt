/*
 * Runs one compression job over a set of images and then shows a summary screen. onCreate requests
 * storage permissions before startCompressing runs on an IO coroutine. That coroutine may first
 * ask for SD-card access, then chooses between compressing alone and uploading to logged-in drives
 * before compressing. compressImages adds to counters held in fields, and finishTask reads them on
 * the UI thread to build the summary. A stop flag that the button or Back sets is checked once per
 * image, so stopping takes effect between images and not in the middle of one.
 */
package com.ab.autoresizer.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.ab.autoresizer.R
import com.ab.autoresizer.background.Files
import com.ab.autoresizer.database.ImageHelper
import com.ab.autoresizer.database.entities.Image
import com.ab.autoresizer.dropbox.DropBoxAPI
import com.ab.autoresizer.google.GoogleDrive
import com.ab.autoresizer.google.GoogleDriveHelper
import com.ab.autoresizer.locale.AppLocale
import com.ab.autoresizer.nas.NasDriveHelper
import com.ab.autoresizer.onedrive.OneDrive
import com.ab.autoresizer.onedrive.OneDriveHelper
import com.ab.autoresizer.repo.ImagesRepo
import com.ab.autoresizer.sdcardpermission.SDCardPermission
import com.ab.autoresizer.utils.ExternalStorage
import com.ab.autoresizer.utils.MemoryStatus
import com.ab.autoresizer.utils.exceptionLog
import com.ab.autoresizer.utils.getBackUpFile
import com.ab.autoresizer.utils.glideSmall
import com.ab.autoresizer.utils.isNetworkSettingsOkay
import com.ab.autoresizer.utils.isTreePath
import com.ab.autoresizer.utils.log
import com.ab.autoresizer.utils.sendEvent
import com.ab.autoresizer.utils.showAnimation
import com.ab.autoresizer.utils.showToast
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import kotlinx.android.synthetic.main.activity_compression.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CompressionActivity : AppCompatActivity() {
    private var sdCardPermission: SDCardPermission? = null
    /**
     * Outcome counters and byte sums, filled by compressImages on the IO thread and read once by
     * finishTask on the UI thread.
     */
    private var compressed = 0
    private var spaceSaved = 0L
    private var compressionFailed = 0
    private var small = 0
    /**
     * Sum of original sizes of every image attempted, including failed and already-small ones, so
     * before and after cover the same images.
     */
    private var totalSize = 0L
    private var compressedSize = 0L

    /**
     * Drive login flags, set only by checkDrivesConnections; they stay false on the compress-only
     * path, where that method is never called.
     */
    private var isNasDriveLogin = false
    private var isGoogleDriveLogin = false
    private var isOneDriveLogin = false
    private var isDropBoxLogin = false
    /**
     * Set by the stop button; loops check it before each image, so the image in progress still
     * completes.
     */
    private var finishJob = false

    /**
     * When non-null it replaces the normal summary text; finishTask matches it by value against
     * the four strings below.
     */
    private var errorMessage: String? = null
    /**
     * Loaded in onCreate so they resolve through the locale-wrapped context from
     * attachBaseContext.
     */
    private lateinit var NO_NETWORK: String
    private lateinit var ALL_COMPRESSED: String
    private lateinit var NO_COMPRESS: String
    private lateinit var NO_ACCOUNT: String

    override fun attachBaseContext(base: Context) {
        // Wraps the base context so every getString call in this activity uses the app's chosen
        // locale.
        super.attachBaseContext(AppLocale.setLocale(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
        } catch (e: Exception) {
        }
        NO_NETWORK = getString(R.string.waiting_for_connection)
        ALL_COMPRESSED = getString(R.string.all_images_already_compressed)
        NO_COMPRESS = getString(R.string.no_images_to_compress)
        NO_ACCOUNT = getString(R.string.no_account_login)

        sendEvent(this, "compress_images")
        setContentView(R.layout.activity_compression)
        // Stopping is cooperative: the button only raises the flag and is disabled so it cannot be
        // pressed again.
        stopCompressing.setOnClickListener {
            finishJob = true
            stopCompressing.isEnabled = false
            stopCompressing.text = getString(R.string.stopping)
        }
        // Work starts only from the permission callback, so nothing runs until both storage
        // permissions are granted.
        permission { startCompressing() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Forwards the result so the SD-card prompt can call its granted or denied callback; the
        // field is null unless that prompt was created.
        sdCardPermission?.onResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Asks for read and write storage together. If both are granted, onGranted runs. If either is
     * permanently denied, a toast shows and the activity closes. Otherwise the method calls
     * itself, so the dialog comes back until the user grants or permanently denies.
     */
    private fun permission(onGranted: () -> Unit) {
        Dexter.withContext(this)
            .withPermissions(
                mutableListOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            )
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                    if (report.areAllPermissionsGranted())
                        onGranted.invoke()
                    else if (report.isAnyPermissionPermanentlyDenied) {
                        showToast("Goto settings and allow read external storage permission")
                        finish()
                    } else {
                        permission(onGranted)
                    }
                }

                override fun onPermissionRationaleShouldBeShown(
                    p0: MutableList<PermissionRequest>,
                    token: PermissionToken
                ) {
                    // Continues straight to the system dialog without showing a custom rationale.
                    token.continuePermissionRequest()
                }


            }).check()
    }

    override fun onBackPressed() {
        // Back acts as the stop button and does not close the activity while work is running; once
        // the summary shows, it closes the activity as Done does.
        if (compressionResultLayout.visibility == View.VISIBLE) finish() else stopCompressing.performClick()
    }

    private fun startCompressing() {
    GlobalScope.launch(Dispatchers.IO) {
        // With the FromSelection extra the shared selection is used, and the non-null assertion
        // throws if its value is null; otherwise every image from the repo is used.
        val images = if (intent.getBooleanExtra("FromSelection",false)) ImagesRepo.selectedImages.value!! else ImagesRepo.getImages()

        // Compress-only path: keeps images that are not yet in the database and have a positive
        // original size. If none qualify, the summary shows the already-compressed message.
        suspend fun simplyCompress() {
            delay(1000)
            val jobs = arrayListOf<Image>()
            for (image in images) {
                //Skipping images already in the database to avoid duplication.
                if (!ImageHelper.exists(image) && image.originalSize > 0) {
                    jobs.add(image)
                }
            }
            if (jobs.isEmpty())
                errorMessage = ALL_COMPRESSED
            else {
                compressImages(jobs)
            }
        }

        // Upload path: each image's database copy is checked for its compressed flag, but the
        // listed image is queued. compressImages later reads the database again for the latest
        // state.
        suspend fun uploadThenCompress() {
            val jobs = arrayListOf<Image>()
            for (i in images.indices) {
                val image = ImageHelper.getImage(images[i])
                //Checking if images are already compressed to avoid duplication.
                if (!image.compressed && image.originalSize > 0) {
                    jobs.add(images[i])
                }
            }
            if (jobs.isEmpty()) {
                errorMessage = ALL_COMPRESSED
                return
            }
            // Compression runs only if uploading did not fail early because no account was logged
            // in or the network was lost.
            if (uploadImages(jobs))
                compressImages(jobs)
        }

        // The upload path is taken only when syncStrategy is 0, saveStrategy is 1, and at least
        // one drive is logged in. For example, syncStrategy 0 and saveStrategy 1 with no logins
        // falls back to simplyCompress. finishTask always runs afterwards.
        suspend fun startTask() {
            if (SettingsActivity.syncStrategy != 0 || SettingsActivity.saveStrategy != 1) {
                simplyCompress()
            } else {
                checkDrivesConnections()

                if (!isNasDriveLogin && !isGoogleDriveLogin && !isOneDriveLogin && !isDropBoxLogin) {
                    simplyCompress()
                } else {
                    uploadThenCompress()
                }
            }
            finishTask()
        }

        // Index 1 of the storage list is treated as the SD card; with a single storage entry no SD
        // check happens.
        val sdArray = ExternalStorage.getAllStorage(this@CompressionActivity)
        if (sdArray.size > 1) {
            var sdFileExist = false
            for (image in images) {
                if (image.originalPath.contains(sdArray[1].path!!)) {
                    sdFileExist = true
                }
            }
            // The prompt must be created on the main thread. When granted, it starts a fresh IO
            // coroutine for the task. When denied, it shows the summary and closes at once.
            if (sdFileExist && SettingsActivity.sdCardPath == null) {
                withContext(Dispatchers.Main) {
                    sdCardPermission = SDCardPermission(this@CompressionActivity, this@CompressionActivity) { granted ->
                        if (granted) {
                            GlobalScope.launch(Dispatchers.IO) {
                                startTask()
                            }
                        } else {
                            finishTask()
                            finish()
                        }
                    }
                }
            } else {
                startTask()
            }
        } else {
            startTask()
        }
    }
    }


    /**
     * Compresses each image in turn, updating progress and the outcome counters; an empty list
     * ends with the no-images message.
     */
    suspend fun compressImages(imagesToProcess: ArrayList<Image>) {
        var images = imagesToProcess

        //Only keeping images that are already backed up when sync strategy is 0 and save strategy is 1
        if (SettingsActivity.syncStrategy == 0 && SettingsActivity.saveStrategy == 1) {
            val saved = arrayListOf<Image>()
            for (image in images) {
                val img = ImageHelper.getImage(image)
                if (img.originalSize > 0 && img.isBackedUp(isNasDriveLogin, isGoogleDriveLogin, isOneDriveLogin, isDropBoxLogin)) {
                    saved.add(img)
                }
            }
            images = saved
        }

        if (images.isEmpty()) {
            errorMessage = NO_COMPRESS
            return
        }
        for (i in images.indices) {
            // Checked before each image; a stop leaves the counters covering only the images
            // already processed.
            if (finishJob) break
            val image = images[i]

            // The bar position is zero-based while the text is one-based: the first of 4 images
            // shows progress 0 and text 1/4.
            runOnUiThread {
                currentRunningTask.text = getString(R.string.images_are_compressing)
                progressBar.isIndeterminate = false
                progressBar.max = images.size
                progressBar.progress = i
                progressText.text = "${i + 1}/${images.size}"
                currentImage.glideSmall(image.originalPath)
            }

            try {
                // Added before compressing, so an image that throws still counts toward the before
                // size.
                totalSize += image.originalSize
                val originalSize = image.originalSize
                var result = Files.compressImage(this@CompressionActivity, image)
                // A 3 MB image compressed to 1 MB adds 1 MB to compressedSize and 2 MB to
                // spaceSaved; a small or failed image stays as it was and adds its own size, so the
                // after size covers the same images as the before size.
                when (result.second) {
                    Files.COMPRESSION_FAILED -> { compressionFailed++; compressedSize += originalSize }
                    Files.ALREADY_SMALL -> { small++; compressedSize += originalSize }
                    Files.COMPRESSED_SUCCESSFULLY -> {
                        compressed++
                        compressedSize += result.first.compressedSize
                        spaceSaved += (originalSize - result.first.compressedSize)
                    }
                }
            } catch (e: Exception) {
                // A thrown exception counts the same as a reported failure: the image keeps its
                // original size in the after total.
                compressionFailed++
                compressedSize += image.originalSize
                exceptionLog("Compression Activity : Compress Error", e)
            }
        }
    }

    /**
     * Uploads each image to every logged-in drive that does not yet hold it. It returns false only
     * when no drive is logged in or the network check fails; per-image upload errors are logged
     * and still end in true.
     */
    suspend fun uploadImages(imagesToProcess: ArrayList<Image>): Boolean = withContext(Dispatchers.IO) {
        val syncStrategy = SettingsActivity.syncStrategy
        runOnUiThread { currentRunningTask.text = getString(R.string.checking_drive_connections) }
        if (!isNasDriveLogin && !isGoogleDriveLogin && !isOneDriveLogin && !isDropBoxLogin) {
            errorMessage = NO_ACCOUNT
            return@withContext false
        } else imagesToProcess.forEachIndexed { i, listedImage ->
            if (finishJob) return@forEachIndexed
            // Checked before every image; losing the network mid-run stops the remaining uploads
            // and also skips compression.
            if (!isNetworkSettingsOkay(this@CompressionActivity)) {
                errorMessage = NO_NETWORK
                return@withContext false
            }
            //To get image which has latest update from DB
            val image = ImageHelper.getImage(listedImage)
            //START: Illustrate User In Which Drive Image Is Uploading
            runOnUiThread {
                currentRunningTask.text = getString(R.string.images_are_uploading)
                progressBar.isIndeterminate = false
                progressBar.max = imagesToProcess.size
                progressBar.progress = i
                progressText.text = "${i + 1}/${imagesToProcess.size}"
                currentImage.glideSmall(image.originalPath)
            }


            try {
                //START: UPLOADING IMAGE TO NAS DRIVE
                if (isNasDriveLogin) {
                    if (!image.nasDriveBackup) {
                        // The NAS is contacted here for each image; the login flag only reflects
                        // that a NAS is configured.
                        if (NasDriveHelper.checkNas()) {
                            runOnUiThread { currentRunningTask.text = getString(R.string.image_uploading_to_nas) }
                            val file = image.getBackUpFile(this@CompressionActivity, syncStrategy)
                            if (file != null) {
                                val folderName = getString(R.string.app_name)
                                NasDriveHelper.uploadImages(this@CompressionActivity, image, file, folderName)
                                // With syncStrategy 1 and a tree-style compressed path, the backup
                                // file is deleted after upload. Each later drive block calls
                                // getBackUpFile again instead of reusing it.
                                if (syncStrategy == 1 && image.compressedPath.isTreePath())
                                    file.delete()
                            }
                        } else {
                            println("NAS CONNECTED BUT NOT FOUND")
                        }
                    }
                }
                //STOP: UPLOADING IMAGE TO NAS DRIVE

                //START: UPLOADING IMAGE TO GOOGLE DRIVE
                if (isGoogleDriveLogin) {
                    if (!image.googleBackup) {
                        runOnUiThread { currentRunningTask.text = getString(R.string.image_uploading_to_google_drive) }
                        val file = image.getBackUpFile(this@CompressionActivity, syncStrategy)
                        if (file != null) {
                            val folderName = getString(R.string.app_name)
                            GoogleDriveHelper.uploadImages(this@CompressionActivity, image, file, folderName)
                            if (syncStrategy == 1 && image.compressedPath.isTreePath())
                                file.delete()
                        }
                    }
                }
                //STOP: UPLOADING IMAGE TO GOOGLE DRIVE

                //START: UPLOADING IMAGE TO ONE DRIVE
                if (isOneDriveLogin) {
                    if (!image.oneDriveBackup) {
                        runOnUiThread { currentRunningTask.text = getString(R.string.image_uploading_to_one_drive) }
                        val file = image.getBackUpFile(this@CompressionActivity, syncStrategy)
                        if (file != null) {
                            val folderName = getString(R.string.app_name)
                            OneDriveHelper.uploadLargeImage(this@CompressionActivity, image, file, folderName)
                            if (syncStrategy == 1 && image.compressedPath.isTreePath())
                                file.delete()
                        }
                    }
                }
                //STOP: UPLOADING IMAGE TO ONE DRIVE

                //START: UPLOADING IMAGE TO DROP BOX
                if (isDropBoxLogin) {
                    if (!image.dropBoxBackup) {
                        runOnUiThread { currentRunningTask.text = getString(R.string.image_uploading_to_dropbox) }
                        val file = image.getBackUpFile(this@CompressionActivity, syncStrategy)
                        if (file != null) {
                            DropBoxAPI.uploadImage(this@CompressionActivity, image, file)
                            if (syncStrategy == 1 && image.compressedPath.isTreePath())
                                file.delete()
                        }
                    }
                }
                //STOP: UPLOADING IMAGE TO DROP BOX
            } catch (e: Exception) {
                // An exception in one drive skips the remaining drives for this image only; the
                // loop moves on to the next image.
                exceptionLog("Compression Activity : Compress Error", e)
            }
        }

        true
    }

    /**
     * Refreshes all four login flags. Google Drive, OneDrive and Dropbox are asked directly, while
     * NAS counts as logged in whenever a NAS is configured in settings.
     */
    suspend fun checkDrivesConnections() = withContext(Dispatchers.IO) {
        val googleDrive = GoogleDrive(this@CompressionActivity, onError = { log(it) })
        val oneDrive = OneDrive(this@CompressionActivity, onError = { log(it) })
        isGoogleDriveLogin = googleDrive.isSignIn(this@CompressionActivity)
        isOneDriveLogin = oneDrive.isSignInSync()
        isDropBoxLogin = DropBoxAPI.isLogin()
        isNasDriveLogin = SettingsActivity.nas != null
    }

    /**
     * Posted to the UI thread because it can be called from the IO coroutine as well as from the
     * SD-card callback.
     */
    fun finishTask() = runOnUiThread {
        try {
            try {
                compressingLayout.visibility = View.GONE
                compressionResultLayout.visibility = View.VISIBLE

                // Account and network errors get a warning icon. These and the two nothing-to-do
                // messages hide the size comparison.
                if (errorMessage in arrayOf(NO_ACCOUNT, NO_NETWORK)) {
                    finishIcon.setImageResource(R.drawable.ic_warning)
                    progressLayout.visibility = View.GONE
                } else if (errorMessage in arrayOf(NO_COMPRESS, ALL_COMPRESSED)) {
                    progressLayout.visibility = View.GONE
                }

                // Without an error the text reads, for example, 5 photos compressed and the
                // formatted bytes saved. Already-small and failed counts are appended only when
                // greater than zero.
                photosCompressedTv.text = errorMessage ?: "${compressed} ${getString(R.string.photos_compressed)} \n${MemoryStatus.formatSize(spaceSaved)} ${getString(R.string.space_saved)}"
                if (small > 0)
                    photosCompressedTv.text = "${photosCompressedTv.text} ($small ${getString(R.string.already_small)})"
                if (compressionFailed > 0)
                    photosCompressedTv.text = "${photosCompressedTv.text}\n$compressionFailed ${getString(R.string.failed)}"
                beforeSizeTv.text = MemoryStatus.formatSize(totalSize)
                afterSizeTv.text = MemoryStatus.formatSize(compressedSize)
                // Percentage of the original size that remains: 3 MB before and 1 MB after gives
                // 33. With totalSize 0 the division yields NaN, and toInt turns that into 0.
                progressBarCompressed.progress = ((compressedSize.toDouble() / totalSize) * 100).toInt()
                doneButton.setOnClickListener { this.finish() }
                finishIcon.showAnimation(1500)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } finally {
            //On Done Compressing We Make Selection Empty:
            ImagesRepo.selectedImages.postValue(arrayListOf())
            // Runs in the finally block, so the selection reset and the repo refresh happen even
            // if updating the views throws.
            ImagesRepo.updateImagesAsync()
        }
    }
}
