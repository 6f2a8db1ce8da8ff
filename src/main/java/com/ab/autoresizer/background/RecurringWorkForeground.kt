/*
 * Runs the app's background job as a WorkManager coroutine worker that compresses scanned images
 * and uploads them to NAS, Google Drive, OneDrive and Dropbox, and schedules itself through the
 * companion functions. doWork first re-arms weekly work, then reads which drives are signed in,
 * then runs compression and backup in an order set by the sync and save strategies captured when
 * the worker is built. Progress goes through one reused foreground notification, and its boolean
 * result ends each loop once the work is cancelled, while short status messages are posted as
 * separate notifications. The "ScheduleTime" preference and the "CompressAndUpload_*" tags and
 * unique names are shared between the scheduling functions and doWork.
 */
package com.ab.autoresizer.background

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.ab.autoresizer.R
import com.ab.autoresizer.activities.ConnectOneDriveActivity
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
import com.ab.autoresizer.utils.isNetworkConnected
import com.ab.autoresizer.utils.isNetworkSettingsOkay
import com.ab.autoresizer.utils.isTreePath
import com.ab.autoresizer.utils.log
import com.ab.autoresizer.utils.Prefs
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.delay

class RecurringWorkForeground(private var context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    /**
     * Foreground notification id passed to setForegroundAsync; every progress update reuses it, so
     * the same notification is replaced rather than stacked.
     */
    private val NOTIFICATION_ID = 5001
    /**
     * Fixed id for the OneDrive sign-in prompt, so a repeated prompt replaces the earlier one.
     */
    private val NOTIFICATION_ONE_DRIVE_ID = 5002
    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Built once in init and changed in place by showNotification on each update, so it keeps the
     * Cancel action added there.
     */
    private var notificationBuilder : NotificationCompat.Builder

    /**
     * Set only in checkDriveConnections; reading either client before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var googleDrive : GoogleDrive
    private lateinit var oneDrive : OneDrive

    /**
     * Sign-in flags filled by checkDriveConnections; they stay false when it returns early because
     * the worker is already stopped.
     */
    private var isGoogleDriveLogin = false
    private var isOneDriveLogin = false
    private var isNasDriveLogin = false
    private var isDropBoxLogin = false

    /**
     * Read once when the worker is created, so a change in SettingsActivity during a run takes
     * effect only on the next run.
     */
    private val syncStrategy = SettingsActivity.syncStrategy
    private val saveStrategy = SettingsActivity.saveStrategy

    init {
        notificationBuilder = NotificationCompat.Builder(context, "Default").apply {
            // id is this work request's UUID; the pending intent cancels this request through
            // WorkManager, which makes isStopped true and ends the loops below.
            val cancelPendingIntent = WorkManager.getInstance(context).createCancelPendingIntent(id)
            addAction(0, "Cancel",cancelPendingIntent)

        }
    }

    override suspend fun doWork(): Result {
        // For the weekly strategy, a one-time run tagged for day i whose preference flag is still
        // set turns that day into a periodic weekly job; removing the flag first means only the
        // first one-time run per day does this. Example: a run tagged "CompressAndUpload_Once_2"
        // with flag "CompressAndUpload_Once_2" set removes the flag and enqueues
        // "CompressAndUpload_Periodic_Unique_2" every 604800000 ms.
        if(SettingsActivity.backupStrategy == 7){
            for (i in SettingsActivity.backupDays){
                if(tags.contains("CompressAndUpload_Once_$i") && Prefs.contains("CompressAndUpload_Once_$i")){
                    Prefs.remove("CompressAndUpload_Once_$i")
                    scheduleWorkPeriodic(context, i.toString())
                }
            }
        }

        // Records the start of this run under the same key that scheduleWork writes.
        Prefs.putLong("ScheduleTime",Calendar.getInstance().timeInMillis)

        // With backupStrategy 0, scheduleWork only cancels work; a run that still happens skips
        // compression and upload but still refreshes the image list below.
        if(SettingsActivity.backupStrategy != 0) {
            try {
                showNotification("Background Service Started")
                if(!isStopped)
                    // Must run before either step, because both read the sign-in flags it sets.
                    checkDriveConnections()

                // In this mode backup runs before compression, and compression then takes only
                // images that isBackedUp accepts for the signed-in drives; with no drive signed
                // in, backup is skipped and compression uses the plain selection.
                if(syncStrategy == 0 && saveStrategy == 1){

                    if((isNasDriveLogin || isGoogleDriveLogin || isOneDriveLogin || isDropBoxLogin) && !isStopped)
                        startBackupImages()

                    if(!isStopped)
                        compressImages()
                }
                else{

                    // In every other mode images are compressed first, and backup then takes, for
                    // each drive, the compressed images not yet uploaded there.
                    if(!isStopped)
                        compressImages()

                    if(!isStopped)
                        startBackupImages()
                }
            }
            catch (e : Exception){
                // Any exception ends the remaining steps of this run but is only logged; the
                // worker still returns success, so the existing schedule continues unchanged.
                log("Do Work Failed : ${e.message}")
                e.printStackTrace()
            }
        }

        // Runs for every outcome, including strategy 0 and a caught exception.
        ImagesRepo.updateImagesAsync()
        delay(1000L)
        return Result.success()
    }

    /**
     * Returns false only when showNotification reports the worker stopped mid-loop; an empty
     * selection returns true after an info message.
     */
    private suspend fun compressImages() : Boolean{
        showNotification("Preparing For Compression")

        val notCompressedImages = mutableListOf<Image>()
        // Without a signed-in drive, or in any other mode, the selection is the same: scanned images
        // entries with a positive size that ImageHelper.exists rejects.
        if(syncStrategy == 0 && saveStrategy == 1){

            // Candidates come from ImageHelper's list of uncompressed backed-up images and must
            // also have a positive original size and pass isBackedUp for the current sign-in
            // flags.
            if(isNasDriveLogin || isGoogleDriveLogin || isOneDriveLogin || isDropBoxLogin){
                val backUpImages = ImageHelper.getUnCompressedBackedUpImages()
                for(i in backUpImages.indices){
                    if(backUpImages[i].originalSize > 0 && backUpImages[i].isBackedUp(isNasDriveLogin, isGoogleDriveLogin, isOneDriveLogin, isDropBoxLogin))
                        notCompressedImages.add(backUpImages[i])
                }
            }
            else{
                val images = ImagesRepo.getImages()
                for (o in images.indices)
                    if(!ImageHelper.exists(images[o]) && images[o].originalSize > 0)
                        notCompressedImages.add(images[o])
            }
        }
        else{
            val images = ImagesRepo.getImages()
            for (o in images.indices)
                if(!ImageHelper.exists(images[o]) && images[o].originalSize > 0)
                    notCompressedImages.add(images[o])
        }

        if(notCompressedImages.isEmpty()) {
            infoNotification("No Image To Compress")
            return true
        }

        var compressed = 0
        var succeeded = 0
        var skipped = 0
        var failed = 0
        // index counts over the whole selection, including already-compressed entries that are
        // skipped without a progress update. Example: with five candidates of which the first two
        // are compressed, the first message shown is "Compressing Images 3/5".
        for ((index, image) in notCompressedImages.withIndex()){
            if(image.compressed)
                continue

            // Only the status half of the returned pair is used; a status outside the three
            // constants is counted in compressed but in none of the other tallies.
            val result = Files.compressImage(context, image).second
            compressed ++
            when(result){
                Files.COMPRESSION_FAILED -> {
                    failed ++
                }
                Files.ALREADY_SMALL -> {
                    skipped ++
                }
                Files.COMPRESSED_SUCCESSFULLY -> {
                    succeeded ++
                }
            }

            // The stop check runs after each image is compressed, so a cancel takes effect once
            // the current image finishes and then ends compression with false.
            if(showNotification("Compressing Images ${index + 1}/${notCompressedImages.size}", notCompressedImages.size, index))
                continue
            else{
                return false
            }
        }

        // Also false if the worker was stopped right after the last image.
        return showNotification("Compression Completed Successfully")
    }

    /**
     * Guards run in order: auto sync off, no network, network settings not satisfied, stopped, no
     * signed-in account; each returns false, and all but the first and the stop check post a
     * reason. Returns true once the provider passes end without a stop or a network loss.
     */
    private suspend fun startBackupImages() : Boolean {

        if(!SettingsActivity.autoSync)
            return false

        if(!isNetworkConnected(context))
        {
            infoNotification("Network Not Available To Upload Images")
            return false
        }

        if(!isNetworkSettingsOkay(context)){
            infoNotification("Wifi not connected. Backup will be automatically start when wifi will connect")
            return false
        }

        if(isStopped)
            return false

        if(!isGoogleDriveLogin && !isOneDriveLogin && !isNasDriveLogin && !isDropBoxLogin){
            infoNotification("No Account Available For Backup")
            return false
        }

        // Indeterminate progress bar while the per-drive lists are built; the 100 and 0 values are
        // ignored while indeterminate is true.
        showNotification("Preparing For Backup", 100, 0, true)
        // backup to nas storage, google drive, one drive and dropbox
        val nasImages : List<Image>
        val googleImages : List<Image>
        val oneDriveImages : List<Image>
        val dropBoxImages : List<Image>

        // Here every image with a positive original size is reloaded through ImageHelper.getImage
        // and added to each drive's list whose backup flag is false, even for drives not signed
        // in; the login checks below decide which lists are uploaded. Example: an image with
        // googleBackup true and the other flags false lands on the NAS, OneDrive and Dropbox lists
        // only.
        if(syncStrategy == 0 && saveStrategy == 1){
            val backUpImages = ImagesRepo.getImages()
            val nasBackup = mutableListOf<Image>()
            val googleBackup = mutableListOf<Image>()
            val oneDriveBackup = mutableListOf<Image>()
            val dropBoxBackup = mutableListOf<Image>()

            for (i in backUpImages.indices){

                if(backUpImages[i].originalSize > 0){
                    val image = ImageHelper.getImage(backUpImages[i])
                    if(!image.nasDriveBackup)
                        nasBackup.add(image)

                    if(!image.googleBackup)
                        googleBackup.add(image)

                    if(!image.oneDriveBackup)
                        oneDriveBackup.add(image)

                    if(!image.dropBoxBackup)
                        dropBoxBackup.add(image)
                }
            }

            nasImages = nasBackup
            googleImages = googleBackup
            oneDriveImages = oneDriveBackup
            dropBoxImages = dropBoxBackup
        }
        else{
            // Otherwise ImageHelper supplies, for each drive, the compressed images not yet backed
            // up there.
            nasImages = ImageHelper.getCompressedNotBackedUpNasImages()
            googleImages = ImageHelper.getCompressedNotBackedUpGoogleImages()
            oneDriveImages = ImageHelper.getCompressedNotBackedUpOneDriveImages()
            dropBoxImages = ImageHelper.getCompressedNotBackedUpDropBoxImages()
        }

        // Lists of drives that are not signed in also count here, so this message appears only
        // when no drive has anything pending.
        if (googleImages.size == 0 && oneDriveImages.size == 0 && nasImages.size == 0 && dropBoxImages.size == 0){
            infoNotification("No Image Available For Backup")
            return false
        }

        if(isStopped)
            return false

        // Each provider is guarded by its sign-in flag and a non-empty list; providers run one
        // after another in the order NAS, Google Drive, OneDrive, Dropbox, with a stop check
        // between them.
        if(isNasDriveLogin && nasImages.isNotEmpty()){

            // checkNas decides whether the NAS is reachable; when it is not, NAS uploads are
            // skipped and the other providers still run.
            val found = NasDriveHelper.checkNas()
            if(found){

                for (i in nasImages.indices){

                    // Re-checked before every image; a failure returns false and skips every later
                    // provider, not just this one.
                    if(!isNetworkSettingsOkay(context))
                    {
                        infoNotification("Network Not Available To Upload Images")
                        return false
                    }

                    val image = nasImages[i]
                    // Images with no backup file are skipped without a progress update.
                    val uploadImage = image.getBackUpFile(context, syncStrategy) ?: continue

                    // break leaves only this provider's loop; the completion notice below is still
                    // attempted, and infoNotification stays silent once the worker is stopped.
                    if(!showNotification("Uploading To NAS Drive ${i + 1}/${nasImages.size}", nasImages.size, i))
                        break

                    val appName = context.getString(R.string.app_name)
                    NasDriveHelper.uploadImages(context, image, uploadImage, appName)

                    // With syncStrategy 1 and a compressed path that isTreePath accepts, the file
                    // returned by getBackUpFile is deleted after its upload.
                    if(syncStrategy == 1){
                        if(image.compressedPath.isTreePath())
                            uploadImage.delete()
                    }
                }

                infoNotification("Uploading to NAS completed")
            }
            else{
                infoNotification("NAS not found in your network")
            }
        }

        if(isStopped)
            return false

        // connect to google drive
        if(isGoogleDriveLogin && googleImages.isNotEmpty()){

            // Same per-image order as NAS: network re-check, skip images without a file, progress
            // update, upload, then the syncStrategy 1 delete.
            for (i in googleImages.indices) {

                if(!isNetworkSettingsOkay(context))
                {
                    infoNotification("Network Not Available To Upload Images")
                    return false
                }

                val image = googleImages[i]
                val uploadImage = image.getBackUpFile(context, syncStrategy) ?: continue

                if(!showNotification("Uploading To Google Drive ${i + 1}/${googleImages.size}", googleImages.size, i))
                    break

                val appName = context.getString(R.string.app_name)
                GoogleDriveHelper.uploadImages(context, image, uploadImage, appName)

                if(syncStrategy == 1){
                    if(image.compressedPath.isTreePath())
                        uploadImage.delete()
                }
            }

            infoNotification("Uploading to Google Drive completed")
        }

        if(isStopped)
            return false

        // connect to one drive
        if(isOneDriveLogin && oneDriveImages.isNotEmpty()){
            // Holds the last upload result; it stays null if every image was skipped, which counts
            // as not 401 below.
            var result : Pair<Int, String>? = null

            for (i in oneDriveImages.indices) {
                if(!isNetworkSettingsOkay(context))
                {
                    infoNotification("Network Not Available To Upload Images")
                    return false
                }

                val image = oneDriveImages[i]
                val uploadImage = image.getBackUpFile(context, syncStrategy) ?: continue

                if(!showNotification("Uploading To One Drive ${i + 1}/${oneDriveImages.size}", oneDriveImages.size, i))
                    break

                val appName = context.getString(R.string.app_name)
                // result.first is compared with an HTTP status code below.
                result = OneDriveHelper.uploadLargeImage(context, image, uploadImage, appName)

                // HTTP 401 (Unauthorized) deletes a temporary upload file and stops the OneDrive loop.
                // After the loop a login prompt is shown instead of the completion notice.
                if(result.first == 401){
                    if(syncStrategy == 1 && image.compressedPath.isTreePath())
                        uploadImage.delete()
                    break
                }

                // Unlike the other providers, the delete here is skipped once the worker is
                // stopped.
                if(!isStopped && syncStrategy == 1){
                    if(image.compressedPath.isTreePath())
                        uploadImage.delete()
                }
            }

            // Compares only the last result, which is the 401 when the loop broke on it.
            if(result?.first != 401)
                infoNotification("Uploading to One Drive completed")
            else
                showOneDriveLogin()
        }

        if(isStopped)
            return false

        // connect to DropBox
        if(isDropBoxLogin && dropBoxImages.isNotEmpty()){

            // Dropbox is reached through DropBoxAPI directly and is passed no app name.
            for (i in dropBoxImages.indices) {
                if(!isNetworkSettingsOkay(context))
                {
                    infoNotification("Network Not Available To Upload Images")
                    return false
                }

                val image = dropBoxImages[i]
                val uploadImage = image.getBackUpFile(context, syncStrategy) ?: continue

                if(!showNotification("Uploading To DropBox ${i + 1}/${dropBoxImages.size}", dropBoxImages.size, i))
                    break

                DropBoxAPI.uploadImage(context, image, uploadImage)

                if(syncStrategy == 1){
                    if(image.compressedPath.isTreePath())
                        uploadImage.delete()
                }
            }

            infoNotification("Uploading to DropBox completed")
        }

        // The summary is posted only while network settings still pass; the per-drive notices
        // above do not depend on it.
        if(isNetworkSettingsOkay(context)){
            if(googleImages.isNotEmpty() || oneDriveImages.isNotEmpty() || nasImages.isNotEmpty() || dropBoxImages.isNotEmpty())
                infoNotification("Uploading Images To Drives Completed")
            else
                infoNotification("All images are already backup")
        }

        // Reached after all providers; the helpers' results other than OneDrive's status are not
        // inspected.
        return true
    }

    /**
     * Creates the Google and OneDrive clients with error callbacks that only log, then reads each
     * drive's sign-in state; the NAS counts as signed in whenever SettingsActivity.nas is
     * non-null.
     */
    private fun checkDriveConnections(){
        if(isStopped)
            return

        googleDrive = GoogleDrive(context, onError = { log(it) })
        oneDrive = OneDrive(context, onError = {  log(it) })

        isGoogleDriveLogin = googleDrive.isSignIn(context)
        isOneDriveLogin = oneDrive.isSignInSync()
        isDropBoxLogin = DropBoxAPI.isLogin()
        isNasDriveLogin = SettingsActivity.nas != null
    }

    /**
     * Updates the foreground notification and returns true, or returns false without touching it
     * once the worker is stopped; callers use that result to continue or end their loops. The
     * default max of 0 hides the progress bar, so plain status text shows without one.
     */
    private fun showNotification(message : String, max : Int = 0, current : Int = 0, indeterminate : Boolean = false) : Boolean {

        if(isStopped)
            return false

        notificationBuilder.apply {
            setSmallIcon(R.drawable.ic_logo)
            setContentTitle(context.getString(R.string.app_name))
            setContentText(message)
            setStyle(NotificationCompat.BigTextStyle().bigText(message))
            priority = NotificationCompat.PRIORITY_DEFAULT
            setProgress(max, current, indeterminate)
        }
        // Promotes the worker to a foreground service with this notification; calling it again
        // with the same id updates it in place.
        setForegroundAsync(ForegroundInfo(NOTIFICATION_ID, notificationBuilder.build()))
        return true
    }

    /**
     * Posts a separate auto-cancelling message under a random id from 6000 to 9999, apart from the
     * fixed ids 5001 and 5002, and also prints it; nothing is posted when background notifications
     * are off or the worker is stopped.
     */
    private fun infoNotification(message : String){

        if(!SettingsActivity.backgroundNotifications || isStopped)
            return

        println("Notification : $message")
        val builder = NotificationCompat.Builder(context, "Default").apply {
            setSmallIcon(R.drawable.ic_logo)
            setContentTitle(context.getString(R.string.app_name))
            setContentText(message)
            setAutoCancel(true)
            setProgress(0, 0, false)
            setStyle(NotificationCompat.BigTextStyle().bigText(message))
            priority = NotificationCompat.PRIORITY_DEFAULT
        }
        notificationManager.notify(Random.nextInt(6000,10000), builder.build())
    }

    /**
     * Same as infoNotification but posts regardless of the background notification setting and the
     * stop state.
     */
    private fun showInfo(message: String){

        println("ShowInfo : $message")
        val builder = NotificationCompat.Builder(context, "Default").apply {
            setSmallIcon(R.drawable.ic_logo)
            setContentTitle(context.getString(R.string.app_name))
            setContentText(message)
            setAutoCancel(true)
            setProgress(0, 0, false)
            setStyle(NotificationCompat.BigTextStyle().bigText(message))
            priority = NotificationCompat.PRIORITY_DEFAULT
        }
        notificationManager.notify(Random.nextInt(6000,10000), builder.build())
    }

    /**
     * Posts "Started" or "Stopped" as the title, with the current local time formatted as
     * abbreviated month, day, and 12-hour time with seconds and AM/PM.
     */
    private fun startNotification(started : Boolean){
        val sdf = SimpleDateFormat("MMM dd, hh:mm:ss a", Locale.getDefault())
        val message = "Time : ${sdf.format(Calendar.getInstance().time)}"
        val builder = NotificationCompat.Builder(context, "Default").apply {
            setSmallIcon(R.drawable.ic_logo)
            setContentTitle(if(started) "Started" else "Stopped")
            setContentText(message)
            setAutoCancel(true)
            setProgress(0, 0, false)
            setStyle(NotificationCompat.BigTextStyle().bigText(message))
            priority = NotificationCompat.PRIORITY_DEFAULT
        }
        notificationManager.notify(Random.nextInt(6000,10000), builder.build())
    }

    /**
     * Tapping opens ConnectOneDriveActivity; CLEAR_TOP removes activities above an existing
     * instance, and SINGLE_TOP then delivers the intent to that instance instead of recreating it.
     */
    private fun showOneDriveLogin() {
        val intent = Intent(context, ConnectOneDriveActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, 0)
        val message = "Please Login In To Your One Drive Account By TAP HERE To Continue Backup"
        val builder = NotificationCompat.Builder(context, "Default").apply {
            setSmallIcon(R.drawable.ic_logo)
            setContentTitle(context.getString(R.string.app_name))
            setContentText(message)
            setAutoCancel(true)
            setProgress(0, 0, false)
            setStyle(NotificationCompat.BigTextStyle().bigText(message))
            priority = NotificationCompat.PRIORITY_DEFAULT
            setContentIntent(pendingIntent)
        }
        notificationManager.notify(NOTIFICATION_ONE_DRIVE_ID, builder.build())
    }

    companion object{

        /**
         * Cancels the periodic work without a day and, for every entry of
         * SettingsActivity.weekDays, both the per-day periodic and one-time work, and clears
         * ScheduleTime; cancelling by tag also reaches the unique works, since each carries one of
         * these tags.
         */
        fun removeWork(context: Context){
            Prefs.remove("ScheduleTime")
            WorkManager.getInstance(context).cancelAllWorkByTag("CompressAndUpload_Periodic")
            for (i in SettingsActivity.weekDays){
                WorkManager.getInstance(context).cancelAllWorkByTag("CompressAndUpload_Periodic_$i")
                WorkManager.getInstance(context).cancelAllWorkByTag("CompressAndUpload_Once_$i")
            }
        }

        /**
         * Every branch first cancels all scheduled work, so calling this again replaces the
         * schedule rather than adding to it. Strategy 7 schedules one-time runs for the chosen
         * days, which doWork later turns into weekly work; any other non-zero value schedules one
         * periodic job.
         */
        fun scheduleWork(context: Context){

            when(SettingsActivity.backupStrategy){
                0 -> {
                    removeWork(context)
                }
                7 ->{
                    removeWork(context)
                    scheduleWorkOnce(context)
                    Prefs.putLong("ScheduleTime",Calendar.getInstance().timeInMillis)
                }
                else -> {
                    removeWork(context)
                    scheduleWorkPeriodic(context)
                    Prefs.putLong("ScheduleTime",Calendar.getInstance().timeInMillis)
                }
            }
        }

        /**
         * Strategies other than 7 index SettingsActivity.minutes with backupStrategy - 1, and that
         * value is passed as milliseconds; strategy 1, for example, uses minutes[0].
         */
        private fun scheduleWorkPeriodic(context: Context,day : String? = null){
            // one week in milliseconds for the weekly strategy
            val time = if(SettingsActivity.backupStrategy == 7) 604800000L else SettingsActivity.minutes[SettingsActivity.backupStrategy-1].toLong()
            // A 5-minute flex lets WorkManager run each period within its last five minutes;
            // WorkManager raises intervals below its 15-minute minimum.
            val uploadWorkRequest = PeriodicWorkRequestBuilder<RecurringWorkForeground>(time, TimeUnit.MILLISECONDS, 5, TimeUnit.MINUTES)
                    .addTag("CompressAndUpload_Periodic${if(day == null) "" else "_$day"}")
                    .build()

            // Without a day, the unique name ends in "null" from string interpolation; REPLACE
            // cancels any earlier job with the same name. Example: day "3" gives
            // "CompressAndUpload_Periodic_Unique_3", tagged "CompressAndUpload_Periodic_3".
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("CompressAndUpload_Periodic_Unique_$day", ExistingPeriodicWorkPolicy.REPLACE, uploadWorkRequest)
        }

        private fun scheduleWorkOnce(context: Context){

            for (i in SettingsActivity.backupDays){
                // Each day value is used directly as a Calendar.DAY_OF_WEEK, where SUNDAY is 1 and
                // SATURDAY is 7.
                val day = i.toInt()

                // backupHr is split as "h:mm AM" or "h:mm PM". For "9:30 PM" this gives hr 9, min
                // 30 and amPm "PM"; a 12 o'clock hour counts as 0, as Calendar.HOUR does. Any other
                // shape throws while parsing.
                val times = SettingsActivity.backupHr
                val hrString = times.split(":")[0]
                val hr = hrString.toInt()
                val minString = times.split(":")[1].split(" ")[0]
                val min = minString.toInt()
                val amPm = times.split(":")[1].split(" ")[1]

                val uploadWorkRequest = OneTimeWorkRequest.Builder(RecurringWorkForeground::class.java)
                        .addTag("CompressAndUpload_Once_$day")

                // dueDate keeps the seconds and milliseconds from its creation; only day, hour,
                // minute and AM/PM are set, and the day moves within the Calendar's current week.
                val currentDate = Calendar.getInstance()
                val dueDate = Calendar.getInstance()
                dueDate.set(Calendar.DAY_OF_WEEK, day)
                dueDate.set(Calendar.HOUR, hr % 12)
                dueDate.set(Calendar.MINUTE, min)
                dueDate.set(Calendar.AM_PM, if(amPm == "AM") Calendar.AM else Calendar.PM)
                // A due time already past moves one week ahead, so the delay is never negative.
                // Example: at Friday 10:00 PM, a Friday 9:30 PM target is already past, so the run
                // is due next Friday, about seven days minus thirty minutes away.
                if (dueDate.before(currentDate)) {
                    dueDate.add(Calendar.WEEK_OF_YEAR, 1)
                }
                val timeDiff = dueDate.timeInMillis - currentDate.timeInMillis
                uploadWorkRequest.setInitialDelay(timeDiff, TimeUnit.MILLISECONDS)
                // REPLACE swaps out any pending request for that day.
                WorkManager.getInstance(context).enqueueUniqueWork("CompressAndUpload_Once_Unique_$day", ExistingWorkPolicy.REPLACE, uploadWorkRequest.build())

                // This flag marks the day for the one-time-to-periodic hand-off in doWork.
                Prefs.putBoolean("CompressAndUpload_Once_$day", true)
            }

        }

        /**
         * Runs the job once right away under its own unique name; REPLACE cancels a previous
         * immediate run that is still pending or running. The request carries no tag, so
         * removeWork does not cancel it.
         */
        fun scheduleWorkNow(context: Context){
            val uploadWorkRequest = OneTimeWorkRequest.Builder(RecurringWorkForeground::class.java)
            WorkManager.getInstance(context).enqueueUniqueWork("${context.packageName}.CompressAndUpload_Once_TEST", ExistingWorkPolicy.REPLACE, uploadWorkRequest.build())
        }
    }
}
