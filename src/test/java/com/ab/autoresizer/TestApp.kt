package com.ab.autoresizer

import android.os.Handler
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.lifecycle.LiveData
import androidx.startup.InitializationProvider
import com.ab.autoresizer.application.App
import com.ab.autoresizer.repo.ImagesRepo
import org.robolectric.Robolectric

/**
 * The app under Robolectric, which installs no content provider of the manifest: WorkManager's
 * InitializationProvider is set up first, as Android does before App.onCreate. Robolectric drops the main
 * looper's queue after each test: a post to ImagesRepo's LiveData (kept across tests) left pending there
 * would swallow every later post, so those pending marks are cleared first, with any post that an earlier
 * test's background work queued since (it would deliver the cleared mark as a value).
 */
class TestApp : App() {
    override fun onCreate() {
        val pending = LiveData::class.java.getDeclaredField("mPendingData").apply { isAccessible = true }
        val notSet = LiveData::class.java.getDeclaredField("NOT_SET").apply { isAccessible = true }.get(null)
        val post = LiveData::class.java.getDeclaredField("mPostValueRunnable").apply { isAccessible = true }
        val executor = ArchTaskExecutor::class.java.getDeclaredField("mDelegate").apply { isAccessible = true }.get(ArchTaskExecutor.getInstance())
        val main = DefaultTaskExecutor::class.java.getDeclaredField("mMainHandler").apply { isAccessible = true }.get(executor) as Handler?
        ImagesRepo.run { listOf(images, selectedImages, galleryImages, totalImagesCount, totalImagesSize, compressedImagesCount, compressedImagesSize, isLoading) }
            .forEach { main?.removeCallbacks(post.get(it) as Runnable); pending.set(it, notSet) }
        Robolectric.setupContentProvider(InitializationProvider::class.java, "$packageName.androidx-startup")
        super.onCreate()
    }
}
