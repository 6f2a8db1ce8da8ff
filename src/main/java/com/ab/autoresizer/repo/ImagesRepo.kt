/*
 * Holds the app's image state in process-wide LiveData and rebuilds it by scanning storage on
 * background threads. initImages must run first: it stores the context that the scan and the
 * pruning rely on, seeds empty lists and zero totals, then drops database records whose compressed
 * output is gone. updateImagesAsync walks each storage root for image files, then posts the list,
 * the totals and the compressed counts from ImageHelper. The update and delete methods edit the
 * posted lists, call ImageHelper and Files, and then start a fresh scan.
 */
package com.ab.autoresizer.repo

import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.MutableLiveData
import com.ab.autoresizer.background.Files
import com.ab.autoresizer.database.ImageHelper
import com.ab.autoresizer.database.entities.Image
import com.ab.autoresizer.utils.ExternalStorage
import com.ab.autoresizer.utils.isTreePath
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object ImagesRepo {

    /**
     * Set only by initImages, so calling getImages or verifyCompressedImages before it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Context

    var onrefresh: OnRefresh? = null

    val images: MutableLiveData<MutableList<Image>> = MutableLiveData()
    val selectedImages: MutableLiveData<List<Image>> = MutableLiveData()
    val galleryImages: MutableLiveData<List<Image>> = MutableLiveData()
    val totalImagesCount: MutableLiveData<Int> = MutableLiveData()
    val totalImagesSize: MutableLiveData<Long> = MutableLiveData()
    val compressedImagesCount: MutableLiveData<Int> = MutableLiveData()
    val compressedImagesSize: MutableLiveData<Long> = MutableLiveData()
    val isLoading: MutableLiveData<Boolean> = MutableLiveData()

    fun initImages(context: Context) {
        this.context = context
        images.value = ArrayList()
        selectedImages.value = ArrayList()
        galleryImages.value = ArrayList()
        totalImagesCount.value = 0
        totalImagesSize.value = 0
        isLoading.value = false
        verifyCompressedImages()
    }

    private fun verifyCompressedImages() {

        // This runs off the main thread, so results go out through postValue rather than by
        // assigning value.
        GlobalScope.launch(Dispatchers.IO) {
            ImageHelper.getCompressedImages().forEach { image ->
                if(image.compressedPath.isTreePath()) {
                    val documentFile = DocumentFile.fromTreeUri(
                        context,
                        Uri.parse(image.compressedPath)
                    )

                    if (documentFile != null && !documentFile.exists())
                        ImageHelper.deleteCompressedImage(image)
                }
                else {
                    val file = File(image.compressedPath)

                    if (!file.exists())
                        ImageHelper.deleteCompressedImage(image)
                }
            }

            // The totals are read after pruning, so they reflect only records whose files still
            // exist.
            compressedImagesSize.postValue(ImageHelper.getCompressedImagesSize())
            compressedImagesCount.postValue(ImageHelper.getCompressedImagesCount())
        }
    }

    fun updateImagesAsync(callback: (images: ArrayList<Image>) -> Unit = {}) {

        GlobalScope.launch(Dispatchers.IO) {

            val imagesList = getImages()
            images.postValue(imagesList)
            compressedImagesSize.postValue(ImageHelper.getCompressedImagesSize())
            compressedImagesCount.postValue(ImageHelper.getCompressedImagesCount())
            // The callback runs on the IO thread, not the main thread.
            callback(imagesList)
        }
    }

    fun getImages(): ArrayList<Image> {
        isLoading.postValue(true)
        var files: ArrayList<File>

        try {
            files = arrayListOf()

            ExternalStorage.getAllStorage(context).forEach {
                files.add(it)
            }
        } catch (exception: Exception) {
            // If listing the storage roots throws, the scan falls back to the primary external
            // storage directory alone.
            files = arrayListOf(Environment.getExternalStorageDirectory())
        }

        val imageExtensions = arrayListOf(
            "png",
            "jpg",
            "jpeg",
            "bmp",
            "webp",
            "heic"
        )

        val images: ArrayList<Image> = ArrayList()
        val notYetCompressedImages = ImageHelper.getCompressedImages().filter { it.originalPath == it.compressedPath }.map { it.originalPath }
        // Original paths that already have a compression record in the database.
        val imagesToIgnore = ImageHelper.getCompressedImages().map { it.originalPath }
        var totalImages = 0
        var totalSize = 0L

        files.forEach {file ->
            file.walkTopDown().forEach filesLabel@ {

                // Accepts only files whose extension, lowercased, is in the list above, and skips
                // any file whose parent folder is named .thumbnails.
                if(it.isFile &&
                    it.parentFile?.name != ".thumbnails"
                    && imageExtensions.contains(it.extension.toLowerCase(Locale.ENGLISH))
                ) {
                    println(it.path)

                    // Also rejects names containing "compressed" and any path containing "thumb",
                    // ignoring case.
                    val isValid = ((
                            !it.name.contains("compressed", true)
                            && !it.path.contains("thumb", true)
                            && it.length() >= 0
                    ))

                    if(isValid) {
                            images.add(
                            Image(
                                originalName = it.name,
                                originalPath = it.path,
                                originalSize = it.length(),
                                created = it.lastModified()
                            )
                        )

                        // Recorded images stay in the list but are left out of the totals; with
                        // three valid files of which one is recorded, the list holds 3 and
                        // totalImages is 2.
                        if(it.path in imagesToIgnore)
                            return@filesLabel

                        totalImages++
                        totalSize += it.length()
                    }
                }
            }
        }

        // Newest first, by last-modified time.
        if(images.size > 1)
            images.sortByDescending { it.created }

        totalImagesCount.postValue(totalImages)
        totalImagesSize.postValue(totalSize)
        isLoading.postValue(false)
        return images
    }

    fun updateImage(image: Image) {

        // Matches on originalName and replaces only the first hit; the !! throws if initImages has
        // not run.
        for (i in 0 until images.value!!.size) {

            if(image.originalName == images.value!![i].originalName) {
                images.value!![i] = image
                break
            }
        }

        // Posts the same list instance that was edited in place.
        images.postValue(images.value!!)
    }

    fun deleteImage(context: Context, path: String) {

        // Drops every entry whose original or compressed path equals path; a null list stays null.
        val imgs =
            images.value?.filter { it.originalPath != path && it.compressedPath != path }
        images.postValue(imgs?.toMutableList())

        val galImgs =
            galleryImages.value?.filter { it.originalPath != path && it.compressedPath != path }
        galleryImages.postValue(galImgs?.toMutableList())

        // The database record is removed first, then the file, then a rescan rebuilds the counts.
        ImageHelper.deleteImage(path)

        Files.delete(context, path)
        updateImagesAsync()
    }

    fun deleteImage(context: Context, selected: ArrayList<Image>, isCompressed: Boolean) {

        // This branch leaves images untouched; the rescan at the end refreshes it.
        if(isCompressed) {
            ImageHelper.deleteImages(selected.map { it.compressedPath })
            Files.delete(context, selected.map { it.compressedPath })
        }
        else {
            // Removes entries whose original path matches any selected image, posting an empty
            // list when images has no value.
            images.postValue(
                images.value?.filter { img ->
                    img.originalPath !in selected.map { sl -> sl.originalPath }
                }?.toMutableList() ?: arrayListOf()
            )

            Files.delete(context, selected.map { it.originalPath })
        }

        updateImagesAsync()
    }

    /**
     * Callback type for the onrefresh holder.
     */
    interface OnRefresh {
        fun refresh()
    }
}
