/*
 * Compresses images to JPEG at quality 40 and writes the copy either through the file system or
 * into a document tree chosen in settings, with SettingsActivity.saveLocation picking the route.
 * compressImage hands off to one of two compress methods. Each reads EXIF from the original,
 * decodes the bitmap, calls its save method to write the copy and fill the Image's compressed
 * fields, then copies metadata onto the copy and records the result with ImageHelper. EXIF has to
 * be read before saving, because when saveStrategy is 1 the save step deletes or renames the
 * original and points originalPath at the copy. Helpers resolve tree folders, delete by name
 * across a tree and start media scans; copyFile and the delete overloads are separate entry
 * points.
 */
package com.ab.autoresizer.background

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.documentfile.provider.DocumentFile
import androidx.exifinterface.media.ExifInterface
import com.ab.autoresizer.R
import com.ab.autoresizer.activities.SettingsActivity
import com.ab.autoresizer.database.ImageHelper
import com.ab.autoresizer.database.entities.Image
import com.ab.autoresizer.utils.ExternalStorage
import com.ab.autoresizer.utils.exceptionLog
import com.ab.autoresizer.utils.isTreePath
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Paths
import java.nio.file.attribute.BasicFileAttributeView
import java.nio.file.attribute.FileTime

/**
 * Holds no mutable state of its own; settings are read from SettingsActivity at the moment each
 * method runs, so a change applies from the next call.
 */
object Files {
    /**
     * Any image with originalSize above 0 is compressed. Size 0 or less is skipped with ALREADY_SMALL.
     */
    const val minSizeToCompress = 0

    /**
     * copyFile starts with this value and keeps it when opening either stream throws
     * FileNotFoundException; it has the same value as COMPRESSION_FAILED but belongs to a
     * different method's results.
     */
    const val NOT_FOUND = -1

    /**
     * These three codes are the second element of the Pair that compressImage returns.
     */
    const val COMPRESSED_SUCCESSFULLY = 1
    const val ALREADY_SMALL = 0
    const val COMPRESSION_FAILED = -1

    /**
     * copyFile returns these codes, or NOT_FOUND when the source or destination is not found.
     */
    const val FAILED = 0
    const val SUCCESS = 1

    /**
     * A saveLocation of 2 sends the image to the settings-chosen tree; any other value takes the
     * file-system route, where the same setting is read again as outputLocation. Both routes catch
     * their own errors, so failures come back as COMPRESSION_FAILED paired with the same Image
     * instance, which may have been mutated.
     */
    @SuppressLint("SimpleDateFormat")
    suspend fun compressImage(context: Context, image: Image): Pair<Image, Int> {
        return if (SettingsActivity.saveLocation == 2) compressInCustomDirectory(
            context,
            image
        ) else compressInAppDirectory(
            context,
            image
        )
    }

    @Suppress("DEPRECATION")
    @SuppressLint("SimpleDateFormat")
    private suspend fun compressInAppDirectory(
        context: Context,
        image: Image
    ): Pair<Image, Int> {
        // The size skip leaves ALREADY_SMALL, any thrown error COMPRESSION_FAILED.
        var compressionResult = COMPRESSED_SUCCESSFULLY
        // Both bitmaps are declared outside the try so the finally block can recycle them even
        // when decoding or saving throws.
        var bitmap: Bitmap? = null
        var newBitmap: Bitmap? = null
        try {
            var exifInterface: ExifInterface

            val imageSize = image.originalSize
            if (imageSize > minSizeToCompress) {
                exifInterface = ExifInterface(image.originalPath)
                // These are read now, while the original still exists; in override mode
                // saveImageAppDirectory removes or renames it before the metadata is copied.
                val rotationDegree = exifInterface.rotationDegrees
                @SuppressWarnings("deprecation") val dateTime =
                    exifInterface.getAttribute(ExifInterface.TAG_DATETIME)
                val latitudeLongitude = exifInterface.latLong
                val gpsAltitude = exifInterface.getAttribute(ExifInterface.TAG_GPS_ALTITUDE)
                val model = exifInterface.getAttribute(ExifInterface.TAG_MODEL)
                val focalLength = exifInterface.getAttribute(ExifInterface.TAG_FOCAL_LENGTH)
                val shutterSpeed = exifInterface.getAttribute(ExifInterface.TAG_SHUTTER_SPEED_VALUE)
                val flash = exifInterface.getAttribute(ExifInterface.TAG_FLASH)
                //for rotating bitmap if necessary
                val matrix = Matrix()
                // rotationDegrees is 0 when the tag is absent. For a 4000x3000 photo tagged 90,
                // createBitmap with this matrix returns a 3000x4000 bitmap, so the written pixels
                // are already upright.
                matrix.postRotate(rotationDegree.toFloat())
                // If the file cannot be decoded, the next call throws on the missing bitmap, and
                // the outer catch reports COMPRESSION_FAILED.
                bitmap = BitmapFactory.decodeFile(image.originalPath)
                newBitmap = Bitmap.createBitmap(
                    bitmap,
                    0,
                    0,
                    bitmap.width,
                    bitmap.height,
                    matrix,
                    true
                )
                // Returns the same Image object with its compressed fields filled; in override
                // mode its originalPath is also replaced.
                val result =
                    saveImageAppDirectory(context, newBitmap, image)

                //Adding Data
                if (result.compressedPath.isTreePath()) {
                    val uri = Uri.parse(result.compressedPath)
                    // From API 24 the EXIF editor is opened on a read-write descriptor of the
                    // document; older devices get an InputStream instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        val pfd =
                            context.contentResolver.openFileDescriptor(uri, "rw")
                        val exifRelativeImage =
                            ExifInterface(pfd!!.fileDescriptor)
                        // The pixels are already turned upright, so the copy is tagged normal
                        exifRelativeImage.setAttribute(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL.toString()
                        )
                        // Only the orientation, date and GPS position are copied on the tree
                        // branches; model, lens and flash tags are copied only on the file-path
                        // branch below.
                        exifRelativeImage.setAttribute(ExifInterface.TAG_DATETIME, dateTime)
                        // getLatLong returns null when the original has no GPS tags, and the size
                        // check guards the two index reads.
                        if (latitudeLongitude != null && latitudeLongitude.size == 2) {
                            exifRelativeImage.setLatLong(
                                latitudeLongitude[0],
                                latitudeLongitude[1]
                            )
                        }
                        // A metadata write failure is only printed, so the compressed image still
                        // counts as a success.
                        try {
                            exifRelativeImage.saveAttributes()
                        } catch (e: Exception) {
                            println("Custom Path : MetaData Not Saved")
                        }
                        // Close errors are ignored because the image data was already written by
                        // the save step.
                        try {
                            pfd.close()
                        } catch (e: Exception) {
                        }

                    } else {
                        val inputStream = context.contentResolver.openInputStream(uri)
                        val exifRelativeImage =
                            ExifInterface(inputStream!!)
                        exifRelativeImage.setAttribute(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL.toString()
                        )
                        exifRelativeImage.setAttribute(ExifInterface.TAG_DATETIME, dateTime)
                        if (latitudeLongitude != null && latitudeLongitude.size == 2) {
                            exifRelativeImage.setLatLong(
                                latitudeLongitude[0],
                                latitudeLongitude[1]
                            )
                        }

                        try {
                            exifRelativeImage.saveAttributes()
                        } catch (e: Exception) {
                            println("Custom Path : MetaData Not Saved")
                        }
                        try {
                            inputStream.close()
                        } catch (e: Exception) {
                        }
                    }
                } else {
                    // A fresh JPEG from Bitmap.compress carries no EXIF, so these attributes are
                    // added to an otherwise empty set.
                    exifInterface = ExifInterface(result.compressedPath)
                    exifInterface.setAttribute(ExifInterface.TAG_DATETIME, dateTime)
                    if (latitudeLongitude != null && latitudeLongitude.size == 2) {
                        exifInterface.setLatLong(latitudeLongitude[0], latitudeLongitude[1])
                    }

                    // getAttribute returns null for tags the original lacks, and those nulls are
                    // passed through as they are.
                    exifInterface.setAttribute(ExifInterface.TAG_MODEL, model)
                    exifInterface.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, focalLength)
                    exifInterface.setAttribute(ExifInterface.TAG_SHUTTER_SPEED_VALUE, shutterSpeed)
                    exifInterface.setAttribute(ExifInterface.TAG_FLASH, flash)

                    exifInterface.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, gpsAltitude)
                    try {
                        exifInterface.saveAttributes()
                    } catch (e: Exception) {
                        println("Custom Path : MetaData Not Saved")
                    }

                }

                val file = File(result.compressedPath)
                // setFileTimeInMillis swallows its own errors, so a path whose times cannot be set
                // does not fail the compression.
                setFileTimeInMillis(file, result.created)

                // The record is added only after the save and metadata steps; a throw anywhere
                // earlier leaves no database entry.
                ImageHelper.addCompressedImage(result)

            } else compressionResult = ALREADY_SMALL
        } catch (e: Exception) {
            e.printStackTrace()
            exceptionLog("Compression Activity | Compression or Save Image Failed", e)
            // This covers failures in the EXIF read, decode and save, including exceptions
            // rethrown by saveImageAppDirectory after its rollback.
            compressionResult = COMPRESSION_FAILED

        } finally {
            // Each recycle has its own try so one failure does not skip the other. With rotation
            // 0, createBitmap may return the source itself, so both references can point to one
            // bitmap, and a second recycle does nothing.
            try {
                bitmap?.recycle()
            } catch (e: Exception) {
            }
            try {
                newBitmap?.recycle()
            } catch (e: Exception) {
            }

        }
        // Scans run on every outcome, including skipped and failed ones, so the media index sees
        // renames and deletions made before a failure.
        try {
            image.originalPath?.let { scanGallery(context, it) }
            image.compressedPath?.let { scanGallery(context, it) }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return Pair(image, compressionResult)
    }

    /**
     * Returns the folder named after the app: the picked directory if it already has that name,
     * otherwise a child directory with that name, otherwise a newly created one. For example, a
     * picked "Pictures" with no such child gets Pictures/<app_name>. A null tree or a failed
     * createDirectory throws a NullPointerException.
     */
    @Suppress("SameParameterValue")
    private fun appFolderUri(context: Context, pickedDir: DocumentFile?): Uri {
        return if (pickedDir!!.isDirectory && (pickedDir.name == context.getString(R.string.app_name))) {
            pickedDir.uri
        } else if (pickedDir.listFiles().find { it.isDirectory && it.name == context.getString(R.string.app_name) } != null) {
            pickedDir.listFiles().find { it.isDirectory && it.name == context.getString(R.string.app_name) }!!.uri
        } else {
            pickedDir.createDirectory(context.getString(R.string.app_name))!!.uri
        }
    }

    /**
     * True only when getAllStorage lists more than one entry and the path contains the second
     * entry's path, ignoring case; with one entry it is always false.
     */
    val isFromSDCard: (Context, File) -> Boolean = { context, originalPathFile ->
        val storage = ExternalStorage.getAllStorage(context)
        if (storage.size > 1) {
            originalPathFile.path.contains(storage[1].path, true)
        } else false
    }

    /**
     * Resolves the tree at SettingsActivity.sdCardPath, returns it if it is itself named DCIM (any
     * case), else a child named DCIM, else a newly created DCIM folder.
     */
    val sdDCIM: (Context) -> DocumentFile = { context ->
        val sdCardRoot = DocumentFile.fromTreeUri(context, Uri.parse(SettingsActivity.sdCardPath))
        if (sdCardRoot!!.name.equals("DCIM", true))
            sdCardRoot
        else sdCardRoot.listFiles().find { it.name.equals("DCIM", true) } ?: sdCardRoot.createDirectory("DCIM")!!
    }

    @Suppress("DEPRECATION")
    @Throws(IOException::class)
    private suspend fun saveImageAppDirectory(
        context: Context,
        bitmap: Bitmap,
        image: Image
    ): Image {
        // Both settings are read once so the whole save uses one consistent pair of values.
        val overRideMode = SettingsActivity.saveStrategy
        val outputLocation = SettingsActivity.saveLocation

        val originalPath = image.originalPath

        val checkFile = File(originalPath)

        // Originals on the second storage are written through the sdCardPath document tree, into
        // its app_name folder, rather than with File APIs.
        if (isFromSDCard(context, checkFile)) {
            val sdRootPhotoCamp = DocumentFile.fromTreeUri(
                context,
                Uri.parse(appFolderUri(
                    context, DocumentFile.fromTreeUri(
                        context,
                        Uri.parse(SettingsActivity.sdCardPath)
                    )
                ).toString())
            )
            // The output is always JPEG whatever the source type, e.g. IMG_001.png becomes
            // IMG_001_compressed.jpg.
            val compressedFileName = "${checkFile.nameWithoutExtension}_compressed.jpg"
            //If Exist Delete It
            val existingCompressedFile = sdRootPhotoCamp!!.findFile(compressedFileName)
            // Removing the old copy first lets createFile reuse the exact name instead of the
            // provider choosing a changed one.
            existingCompressedFile?.delete()
            val verifyFile = sdRootPhotoCamp.createFile("image/jpg", compressedFileName)
            val fos = context.contentResolver.openOutputStream(verifyFile!!.uri)
            // Quality is fixed at 40 on the 0–100 JPEG scale. A copy that cannot be written leaves
            // the original in place.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 40, fos)) throw IOException("Compressed image not written")

            // Every file with the original's name anywhere under the sdCardPath tree is deleted,
            // because searchAndDelete walks all subfolders.
            if (overRideMode == 1) {
                val sdOriginalFileName = checkFile.name
                searchAndDelete(
                    DocumentFile.fromTreeUri(
                        context,
                        Uri.parse(SettingsActivity.sdCardPath)
                    )!!, sdOriginalFileName, image
                )

                image.originalPath = verifyFile.uri.toString()
            }
            // The stream is closed before length() is read below, so compressedSize reflects the
            // flushed data.
            fos?.close()

            image.compressed = true
            image.compressedName = verifyFile.name
            image.compressedPath = verifyFile.uri.toString()
            image.compressedSize = verifyFile.length()

            // Scanning the old path lets the media index refresh or drop the original's entry.
            scanGallery(context, checkFile.path)
            scanGallery(context, verifyFile.uri.toString())

        } else {
            var compressedImageDirectory: File? = null

            var compressedImageFile: File? = null
            //Check If There Is Sd Card
            if (ExternalStorage.getAllStorage(context).size > 1) {
                if (isFromSDCard(context, File(image.originalPath))) {
                    compressedImageDirectory =
                        File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name))
                } else if ((overRideMode == 0 && outputLocation == 1) || (overRideMode == 1 && outputLocation == 1)) {
                    compressedImageDirectory =
                        File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name))
                } else {
                    compressedImageDirectory = File(checkFile.parent!!) //Origin Directory
                }
            } else {
                if ((overRideMode == 0 && outputLocation == 1) || (overRideMode == 1 && outputLocation == 1))
                    compressedImageDirectory = File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name))
                else compressedImageDirectory = File(checkFile.parent!!) //Origin Directory
            }

            when {
                overRideMode == 0 && outputLocation == 0 -> {
                    compressedImageFile = File(
                        compressedImageDirectory,
                        "${checkFile.nameWithoutExtension}_compressed.jpg"
                    )
                }
                overRideMode == 0 && outputLocation == 1 -> {
                    compressedImageFile = File(
                        compressedImageDirectory,
                        "${checkFile.nameWithoutExtension}_compressed.jpg"
                    )
                }
                overRideMode == 1 && outputLocation == 0 -> {
                    compressedImageFile = File(
                        compressedImageDirectory,
                        "${checkFile.nameWithoutExtension}_compressed.jpg"
                    )
                }
                overRideMode == 1 && outputLocation == 1 -> {
                    compressedImageFile = File(
                        compressedImageDirectory,
                        "${checkFile.nameWithoutExtension}_compressed.jpg"
                    )
                }
                else -> {
                    compressedImageFile = File(
                        compressedImageDirectory,
                        "${checkFile.nameWithoutExtension}_compressed.jpg"
                    )
                }
            }

            // Parent folders are made first because createNewFile throws when the parent is
            // missing.
            if (!compressedImageFile.parentFile!!.exists())
                compressedImageFile.parentFile!!.mkdirs()

            // An existing copy is kept here; the FileOutputStream below truncates it before
            // writing.
            if (!compressedImageFile.exists())
                compressedImageFile.createNewFile()

            //? Is File From SD Card
            // If Override Mode Rename it and compress it then delete it other wise compress it
            val originalFile: File
            if (isFromSDCard(context, checkFile))
                originalFile = checkFile
            else {
                // In override mode the original is moved to temp_<name> so a failed write can
                // rename it back in the catch below. Outside override mode this temp file is never
                // created.
                originalFile = File(checkFile.parent!!, "temp_${checkFile.name}")
                if (overRideMode == 1) {
                    if (!originalFile.exists())
                        originalFile.createNewFile()

                    // If the rename fails, nothing has been moved; the throw reaches
                    // compressInAppDirectory, which reports COMPRESSION_FAILED.
                    if (!(checkFile.renameTo(originalFile))) {
                        scanGallery(context, originalFile.path)
                        scanGallery(context, checkFile.path)
                        scanGallery(context, compressedImageFile.path)
                        throw RuntimeException("Can't Replace The Image")
                    }
                    //If keep copy create compressedFile
                    if (outputLocation == 0)
                        compressedImageFile.createNewFile()

                }
            }

            try {
                val fos = FileOutputStream(compressedImageFile)
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 40, fos)) throw IOException("Compressed image not written")

                // Delete file If Override
                if (isFromSDCard(context, checkFile) && overRideMode == 1) {
                    searchAndDelete(sdDCIM(context), originalFile.name, image)
                } else {

                    // Removes temp_<name>; in override mode that deletes the original's data,
                    // otherwise no such file exists and the original stays.
                    originalFile.delete()
                }

                fos.flush()
                fos.close()
            } catch (e: Exception) {
                // Rollback recreates the original path and renames the temp file back onto it,
                // then rethrows so the caller reports failure.
                if (!isFromSDCard(context, checkFile) && overRideMode == 1) {
                    val oldOriginalFile = File(checkFile.path)
                    if (!oldOriginalFile.exists()) {
                        oldOriginalFile.createNewFile()
                    }
                    originalFile.renameTo(oldOriginalFile)
                }
                scanGallery(context, originalFile.path)
                scanGallery(context, checkFile.path)
                scanGallery(context, compressedImageFile.path)
                throw e
            }
            // The compressed fields are set only after the write succeeded.
            image.compressed = true
            image.compressedName = compressedImageFile.name
            image.compressedPath = compressedImageFile.path
            image.compressedSize = compressedImageFile.length()

            // In override mode the original is gone, so originalPath is redirected to the copy.
            if (overRideMode == 1)
                image.originalPath = compressedImageFile.path

            // All three paths are scanned so the temp, original and copy entries in the media
            // index match the disk.
            scanGallery(context, originalFile.path)
            scanGallery(context, checkFile.path)
            scanGallery(context, compressedImageFile.path)

        }
        return image
    }

    @Suppress("DEPRECATION")
    @SuppressLint("SimpleDateFormat")
    private suspend fun compressInCustomDirectory(
        context: Context,
        image: Image
    ): Pair<Image, Int> {
        // Unlike the app-directory route, this one does not rotate pixels; it copies the original
        // orientation tag onto the output instead.
        var compressionResult = COMPRESSED_SUCCESSFULLY
        var bitmap: Bitmap? = null
        try {
            val exifInterface: ExifInterface

            val imageSize = image.originalSize
            if (imageSize > minSizeToCompress) {
                // From API 29 the EXIF is read through the resolver with setRequireOriginal, which
                // asks for the unredacted file so location tags are not stripped. use closes the
                // stream once the constructor has parsed the attributes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val uri = Uri.fromFile(File(image.originalPath))
                    exifInterface =
                            context.contentResolver.openInputStream(
                                MediaStore.setRequireOriginal(
                                    uri
                                )
                            )!!.use { ExifInterface(it) }
                } else {
                    exifInterface = ExifInterface(image.originalPath)
                }

                // Kept as the raw string, which is null when the tag is absent.
                val orientation =
                    exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION)

                val dateTime = exifInterface.getAttribute(ExifInterface.TAG_DATETIME)

                val latitudeLongitude = exifInterface.latLong

                // The bitmap is saved without rotation, so the copied orientation tag is what
                // tells viewers how to turn it.
                bitmap = BitmapFactory.decodeFile(image.originalPath)

                val result =
                    saveImageCustomDirectory(
                        context,
                        bitmap,
                        image
                    )

                // compressedPath here is the document URI set by saveImageCustomDirectory from the
                // created file.
                val uri = Uri.parse(result.compressedPath)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val pfd = context.contentResolver.openFileDescriptor(uri, "rw")
                    val exifRelativeImage = ExifInterface(pfd!!.fileDescriptor)
                    exifRelativeImage.setAttribute(
                        ExifInterface.TAG_ORIENTATION,
                        orientation
                    )
                    exifRelativeImage.setAttribute(ExifInterface.TAG_DATETIME, dateTime)
                    if (latitudeLongitude != null && latitudeLongitude.size == 2) {
                        exifRelativeImage.setLatLong(
                            latitudeLongitude[0],
                            latitudeLongitude[1]
                        )
                    }
                    try {
                        exifRelativeImage.saveAttributes()
                    } catch (e: Exception) {
                        println("Custom Path : MetaData Not Saved")
                    }
                    try {
                        pfd.close()
                    } catch (e: Exception) {
                    }

                } else {
                    val inputStream = context.contentResolver.openInputStream(uri)
                    val exifRelativeImage =
                        ExifInterface(inputStream!!)
                    exifRelativeImage.setAttribute(
                        ExifInterface.TAG_ORIENTATION,
                        orientation
                    )
                    exifRelativeImage.setAttribute(ExifInterface.TAG_DATETIME, dateTime)
                    if (latitudeLongitude != null && latitudeLongitude.size == 2) {
                        exifRelativeImage.setLatLong(
                            latitudeLongitude[0],
                            latitudeLongitude[1]
                        )
                    }

                    try {
                        exifRelativeImage.saveAttributes()
                    } catch (e: Exception) {
                        println("Custom Path : MetaData Not Saved")
                    }
                    try {
                        inputStream.close()
                    } catch (e: Exception) {
                    }
                }
                // No file times are copied on this route, so the copy keeps the time at which it
                // was written.
                ImageHelper.addCompressedImage(result)

            } else compressionResult = ALREADY_SMALL
        } catch (e: Exception) {
            e.printStackTrace()
            exceptionLog("Compression Activity | Compression or Save Image Failed", e)
            compressionResult = COMPRESSION_FAILED

        } finally {
            try {
                bitmap?.recycle()
            } catch (e: Exception) {
            }
        }
        try {
            image.originalPath?.let { scanGallery(context, it) }
            image.compressedPath?.let { scanGallery(context, it) }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return Pair(image, compressionResult)
    }

    @SuppressLint("NewApi")
    @Suppress("DEPRECATION")
    @Throws(IOException::class)
    private suspend fun saveImageCustomDirectory(
        context: Context,
        bitmap: Bitmap,
        image: Image
    ): Image {
        // Read once; a value of 1 makes this method delete the original after writing the copy.
        val overRideMode = SettingsActivity.saveStrategy
        // Requires a chosen save-location tree path. If fromTreeUri or findFile yields null, a
        // NullPointerException is thrown and caught by the caller as a failure.
        val sdRootPhotoCamp = DocumentFile.fromTreeUri(
            context,
            Uri.parse(appFolderUri(
                context, DocumentFile.fromTreeUri(
                    context,
                    Uri.parse(SettingsActivity.saveLocationPath)
                )!!
            ).toString())
        )

        val checkFile = File(image.originalPath)
        val compressedFileName = "${checkFile.nameWithoutExtension}_compressed.jpg"
        //If Exist Delete It
        val existingCompressedFile = sdRootPhotoCamp!!.findFile(compressedFileName)
        existingCompressedFile?.delete()

        val verifyFile = sdRootPhotoCamp.createFile("image/jpg", compressedFileName)
        val fos = context.contentResolver.openOutputStream(verifyFile!!.uri)
        // If compress reports failure, the IOException is thrown before any Image field changes.
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 40, fos)) throw IOException("Compressed image not written")
        // Closed before length() is read so the reported size includes all written bytes.
        fos?.close()

        image.compressed = true
        image.compressedName = verifyFile.name
        image.compressedPath = verifyFile.uri.toString()
        image.compressedSize = verifyFile.length()

        // Delete Old File Is Delete Mode
        if (overRideMode == 1) {
            // For second-storage originals, every file with that name under the DCIM tree is
            // deleted, and originalPath moves to the copy only when a match is found. Other
            // originals are deleted directly and originalPath is changed unconditionally.
            if (isFromSDCard(context, File(checkFile.path))) {
                searchAndDelete(sdDCIM(context), checkFile.name, image, verifyFile)

            } else {
                File(checkFile.path).delete()
                image.originalPath = verifyFile.uri.toString()
            }

        }

        scanGallery(context, checkFile.path)
        scanGallery(context, verifyFile.uri.toString())
        return image
    }

    /**
     * Walks the tree depth-first: at each directory it deletes the child with the given name, then
     * recurses into every remaining child; non-directories end the recursion. For example,
     * DCIM/Camera/a.jpg and DCIM/Old/a.jpg are both deleted. originalPath is updated only when
     * both image and compressFile are passed.
     */
    private fun searchAndDelete(
        documentFile: DocumentFile,
        fileName: String,
        image: Image? = null,
        compressFile: DocumentFile? = null
    ) {
        if (documentFile.isDirectory) {
            documentFile.findFile(fileName)?.let {
                if (it.exists())
                    it.delete()
                if (compressFile != null && image != null)
                    image.originalPath = compressFile.uri.toString()
            }
            documentFile.listFiles().forEach {
                searchAndDelete(it, fileName, image, compressFile)
            }
        }
    }

    /**
     * The scan runs asynchronously; this returns before it finishes, and the callback only prints
     * the path and resulting URI.
     */
    private fun scanGallery(context: Context, mediaPath: String) {
        MediaScannerConnection.scanFile(
            context, arrayOf(mediaPath), null
        ) { path, uri -> println("Path : $path , Uri: $uri") }
    }

    /**
     * On API 26 and later the last-modified, last-access and creation times are all set to the
     * same value; earlier versions set only last-modified. Errors are printed and otherwise
     * ignored.
     */
    private fun setFileTimeInMillis(file: File, created: Long) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val time = FileTime.fromMillis(created)
                java.nio.file.Files.getFileAttributeView(
                    Paths.get(file.path),
                    BasicFileAttributeView::class.java
                ).setTimes(time, time, time)
            } else file.setLastModified(created)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Streams the source into the file in 1024-byte chunks and returns SUCCESS, FAILED, or
     * NOT_FOUND.
     */
    fun copyFile(
        contentResolver: ContentResolver,
        sourceUri: Uri,
        destinationFile: File
    ): Int {
        var inB: BufferedInputStream? = null
        var out: BufferedOutputStream? = null
        // Stays NOT_FOUND when either stream fails to open with FileNotFoundException.
        var result = NOT_FOUND
        try {
            inB = BufferedInputStream(contentResolver.openInputStream(sourceUri))
            out = BufferedOutputStream(FileOutputStream(destinationFile))
            val buffer = ByteArray(1024)
            var read: Int = inB.read(buffer)
            while (read != -1) {
                out.write(buffer, 0, read)
                read = inB.read(buffer)
            }
            result = SUCCESS
        } catch (e: FileNotFoundException) {
        } catch (e: IOException) {
            result = FAILED
            e.printStackTrace()
        } finally {
            try {
                // Closing the output stream flushes any last buffered bytes into the file.
                inB?.close()
                out?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return result
    }

    /**
     * Strings containing "tree" (any case) and a colon are deleted as documents. Paths on the
     * second storage are deleted by name everywhere under the DCIM tree. Any other path is deleted
     * as a plain file. The path is scanned afterwards in all three cases.
     */
    fun delete(context: Context, path: String) {
        println("Delete : One")
        if (path.contains("tree", true) && path.contains(":")) {
            val currentDocumentFile =
                DocumentFile.fromTreeUri(context, Uri.parse(path))!!

            // fromTreeUri of a document URI inside the tree gives that document itself.
            currentDocumentFile.also { if (it.exists()) it.delete() }
        } else {
            if (isFromSDCard(context, File(path))) {
                searchAndDelete(sdDCIM(context), File(path).name)
            } else {
                val file = File(path)
                if (file.exists())
                    file.delete()
            }
        }
        scanGallery(context, path)
    }

    fun delete(context: Context, path: List<String>) {
        println("Delete : ALL")
        // Paths are handled in order; an exception from one path stops the ones after it.
        for (p in path) delete(context, p)
    }

}
