/*
 * Sets up app-wide services when the process starts and keeps resources in the user's language.
 * onCreate builds Prefs first and records a session stamp. It then starts networking, the
 * notification channel, the database, images, purchases, background token refresh and two ad SDKs,
 * and installs a crash handler. attachBaseContext wraps the base context in language-specific
 * resources, and onConfigurationChanged applies the locale again.
 */
package com.ab.autoresizer.application

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.StrictMode
import com.ab.autoresizer.ads.AdManager
import com.ab.autoresizer.ads.FbAds
import com.ab.autoresizer.database.DatabaseHelper
import com.ab.autoresizer.locale.AppLocale
import com.ab.autoresizer.onedrive.OneDriveRefreshTokenBackground
import com.ab.autoresizer.purchase.AppPurchase
import com.ab.autoresizer.repo.ImagesRepo
import com.ab.autoresizer.utils.Prefs
import com.ab.autoresizer.utils.errorLog
import com.androidnetworking.AndroidNetworking
import java.util.Date

open class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // The policy is built with no detections enabled, so no VM-level StrictMode checks are
        // active.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())

        Prefs.Builder().setContext(this).setMode(MODE_PRIVATE).setPrefsName(packageName)
            .setUseDefaultSharedPreference(true).build()
        // The value is "Session " followed by the current time in epoch milliseconds.
        Prefs.putString("Session", "Session " + Date().time)
        AndroidNetworking.initialize(applicationContext)
        createNotificationChannel(this)
        DatabaseHelper.initDb(this)
        ImagesRepo.initImages(this)
        ImagesRepo.updateImagesAsync()
        AppPurchase.init(this)
        OneDriveRefreshTokenBackground.scheduleWork(this)
        AdManager.initialize(this)
        FbAds.initAds(this)

        // Replaces any earlier default handler. The error is logged on a new thread, and any
        // exception thrown while logging is swallowed.
        Thread.setDefaultUncaughtExceptionHandler { _, e ->
            Thread {
                try {
                    errorLog(e) { Thread.interrupted() }
                } catch (ignored: java.lang.Exception) {
                }
            }.start()
        }

    }

    private fun createNotificationChannel(context: Context) {
        arrayOf("Default").forEach { name ->
            val importance: Int = NotificationManager.IMPORTANCE_DEFAULT
            // Channels exist only from Android O, so on older versions the loop does nothing. Here
            // one silent, non-vibrating channel is created, with id and name "Default".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val mChannel =
                    NotificationChannel(name, name, importance)
                mChannel.description = name
                mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                mChannel.setSound(null, null)
                mChannel.enableLights(true)
                mChannel.enableVibration(false)
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(mChannel)
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        AppLocale.setLocale(this)
    }

    override fun attachBaseContext(base: Context) {
        val language: String
        // The first entry of the locale list comes from the API added in N, and older versions use
        // the single locale field; either gives a code such as "en".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            language = base.resources.configuration.locales.get(0).language
        } else {
            language = base.resources.configuration.locale.language
        }
        super.attachBaseContext(AppLocale.updateResources(base, language))
    }

}
