package com.ab.autoresizer

import androidx.startup.InitializationProvider
import com.ab.autoresizer.application.App
import org.robolectric.Robolectric

/**
 * The app under Robolectric, which installs no content provider of the manifest: WorkManager's
 * InitializationProvider is set up first, as Android does before App.onCreate.
 */
class TestApp : App() {
    override fun onCreate() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "$packageName.androidx-startup")
        super.onCreate()
    }
}
