/*
 * Helpers that give tests real files and storage to work on. sdCard and ShadowTwoStorages can make
 * the device report a second external files directory under a sibling sdcard1 folder. writePhoto
 * writes a decodable image with optional EXIF tags. TreeProvider serves plain folders as a
 * document tree, so code going through DocumentsContract or DocumentFile reads and writes ordinary
 * files. TreeProvider.install must run before a URI from treeUri is used, since it both registers
 * the provider and creates its instance.
 */
package com.ab.autoresizer

import android.content.ContentProvider
import android.content.ComponentName
import android.content.ContentValues
import android.content.IntentFilter
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import androidx.exifinterface.media.ExifInterface
import org.robolectric.Shadows.shadowOf
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl
import java.awt.image.BufferedImage
import java.io.File
import java.util.Random
import javax.imageio.ImageIO

/** The SD card root of ShadowTwoStorages, beside the primary storage. */
fun sdCard() = File(Environment.getExternalStorageDirectory().parentFile, "sdcard1")

/** Test-only: the phone reports a second storage (an SD card), as getExternalFilesDirs does there. */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
class ShadowTwoStorages : ShadowContextImpl() {
    // Appends the SD card's app folder after whatever directories the default shadow returns, so
    // the primary storage stays first.
    @Implementation
    override fun getExternalFilesDirs(type: String?): Array<File> =
        super.getExternalFilesDirs(type) + File(sdCard(), "Android/data/com.ab.autoresizer/files")
}

/** A real photo: noisy pixels as JPEG or PNG (by extension), with EXIF date, place and orientation if given. */
fun writePhoto(file: File, w: Int = 200, h: Int = 150, date: String? = null, latLong: DoubleArray? = null, orientation: Int? = null): File {
    file.parentFile!!.mkdirs()
    val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    // Seeded by the file name, so the same name always gives the same pixels, and random noise
    // keeps the image from compressing to almost nothing.
    val random = Random(file.name.hashCode().toLong())
    for (y in 0 until h) for (x in 0 until w) image.setRGB(x, y, random.nextInt())
    // Only a .png extension gives PNG; any other, .jpeg included, is written as JPEG.
    ImageIO.write(image, if (file.extension == "png") "png" else "jpg", file)
    if (date != null || latLong != null || orientation != null) ExifInterface(file).apply {
        date?.let { setAttribute(ExifInterface.TAG_DATETIME, it) }
        latLong?.let { setLatLong(it[0], it[1]) }
        orientation?.let { setAttribute(ExifInterface.TAG_ORIENTATION, "$it") }
        saveAttributes()
    }
    return file
}

/** Test-only document tree provider backed by folders (document id = absolute path), for DocumentFile.fromTreeUri. */
class TreeProvider : ContentProvider() {
    companion object {
        const val AUTHORITY = "test.trees"
        /** Registered as a documents provider, so that DocumentFile reads its document URIs as a device does. */
        fun install() {
            val app = RuntimeEnvironment.getApplication()
            val component = ComponentName(app, TreeProvider::class.java)
            shadowOf(app.packageManager).addOrUpdateProvider(ProviderInfo().apply {
                authority = AUTHORITY; name = component.className; packageName = app.packageName })
            shadowOf(app.packageManager).addIntentFilterForProvider(component, IntentFilter(DocumentsContract.PROVIDER_INTERFACE))
            Robolectric.setupContentProvider(TreeProvider::class.java, AUTHORITY)
        }
        fun treeUri(dir: File): Uri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, dir.apply { mkdirs() }.path)
        fun file(uri: Uri) = File(DocumentsContract.getDocumentId(uri))
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val columns = projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME)
        val cursor = MatrixCursor(columns)
        val file = file(uri)
        // A children query lists the folder named by the parent's document id and throws if it is
        // not a folder; any other query returns that one file, or no row if it is missing.
        val files = if (uri.lastPathSegment == "children") file.listFiles()!!.toList() else listOf(file).filter { it.exists() }
        files.forEach { f ->
            cursor.addRow(columns.map {
                when (it) {
                    Document.COLUMN_DOCUMENT_ID -> f.path
                    Document.COLUMN_DISPLAY_NAME -> f.name
                    // Every file reports image/jpeg whatever its content, and any column not
                    // handled here gets the same fixed number.
                    Document.COLUMN_MIME_TYPE -> if (f.isDirectory) Document.MIME_TYPE_DIR else "image/jpeg"
                    Document.COLUMN_SIZE -> f.length()
                    Document.COLUMN_LAST_MODIFIED -> f.lastModified()
                    else -> 0x1ff
                }
            })
        }
        return cursor
    }

    /**
     * DocumentsContract sends create and delete through call with the target URI in the extras;
     * any method other than deleteDocument is treated as a create.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val uri = extras!!.getParcelable<Uri>("uri")!!
        if (method == "android:deleteDocument") file(uri).deleteRecursively()
        else File(file(uri), extras.getString(Document.COLUMN_DISPLAY_NAME)!!).also {
            // The new document is placed under the parent folder by display name; if that name
            // already exists the file is kept and its URI returned.
            if (extras.getString(Document.COLUMN_MIME_TYPE) == Document.MIME_TYPE_DIR) it.mkdirs() else it.createNewFile()
            return Bundle().apply { putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, it.path)) }
        }
        return Bundle()
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
