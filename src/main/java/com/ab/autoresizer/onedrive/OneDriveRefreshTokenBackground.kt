/*
 * Keeps the OneDrive sign-in fresh through a periodic WorkManager job that calls
 * OneDrive.refreshSignIn and tallies attempts and successes in Prefs. scheduleWork enqueues the
 * job once under a unique name, and each run happens in doWork.
 */
package com.ab.autoresizer.onedrive

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.ab.autoresizer.utils.Prefs
import java.util.concurrent.TimeUnit

class OneDriveRefreshTokenBackground(
    private val context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        /**
         * Uses WorkManager's smallest allowed period and flex, 15 and 5 minutes; with KEEP,
         * calling this again while the job exists leaves its schedule untouched.
         */
        fun scheduleWork(context: Context) {
            val request = PeriodicWorkRequestBuilder<OneDriveRefreshTokenBackground>(
                PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS,
                TimeUnit.MILLISECONDS,
                PeriodicWorkRequest.MIN_PERIODIC_FLEX_MILLIS,
                TimeUnit.MILLISECONDS
            )
                .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(
                    "OneDriveRefreshToken",
                    ExistingPeriodicWorkPolicy.KEEP,
                    request
                )
        }
    }

    override suspend fun doWork(): Result {

        // The attempt counter rises before the refresh, so after 10 runs with 8 successful
        // refreshes RefreshToken is 10 and RefreshTokenSuccess is 8.
        Prefs.putInt("RefreshToken", Prefs.getInt("RefreshToken", 0) + 1)

        val success = if (OneDrive.refreshSignIn(context)) {
            1
        } else {
            0
        }

        Prefs.putInt("RefreshTokenSuccess", Prefs.getInt("RefreshTokenSuccess", 0) + success)

        // Success is returned even when refreshing fails, so WorkManager makes no backoff retry
        // and the next attempt waits for the next period.
        return Result.success()
    }
}
