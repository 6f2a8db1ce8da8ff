/*
 * Shows a gallery's images one per page in a horizontal list, fed from ImagesRepo.galleryImages
 * through a ViewModel and showing either the original or the compressed file of each image. Each
 * page change fills an info panel with name and sizes at once, and with the resolution read from
 * EXIF on a background coroutine. Rotate, delete and share act on the first visible item. Rotate
 * rewrites the file on disk, and delete may first ask for SD card access, whose result comes back
 * through onActivityResult. When the activity finishes for good, the shared list is emptied.
 */
package com.ab.autoresizer.activities

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.drawable.ColorDrawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ab.autoresizer.R
import com.ab.autoresizer.background.Files
import com.ab.autoresizer.database.entities.Image
import com.ab.autoresizer.locale.AppLocale
import com.ab.autoresizer.repo.ImagesRepo
import com.ab.autoresizer.sdcardpermission.SDCardPermission
import com.ab.autoresizer.utils.MemoryStatus
import com.ab.autoresizer.utils.SnappyRecyclerView
import com.ab.autoresizer.utils.glideLarge
import com.ab.autoresizer.utils.shareUri
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

import kotlinx.android.synthetic.main.activity_gallery_image.*
import kotlinx.android.synthetic.main.dialog_delete_image.view.*
import kotlinx.android.synthetic.main.recycler_gallery_image.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GalleryImageActivity : AppCompatActivity() {
    /**
     * Set only by a delete that needs SD card access, so onActivityResult can forward the grant
     * result to it; null until then.
     */
    private var sdCardPermission : SDCardPermission? = null
    /**
     * Read once in onCreate and consulted by every path, name and binding choice, including the
     * adapter's. When true, the compressed fields are used; otherwise the original ones are.
     */
    private var isCompressed = false


    /**
     * The base context is wrapped before any resource lookup, so inflated views use the locale
     * chosen by AppLocale.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(AppLocale.setLocale(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery_image)

        findViewById<ImageView>(R.id.backButton).setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                onBackPressed()
            }
        })

        // When the extra is missing, the default false shows originals.
        isCompressed = intent.getBooleanExtra("isCompressed", false)
        val adapter = Adapter()
        recycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        recycler.adapter = adapter

        recycler.setOnPageChangeListener(object :SnappyRecyclerView.OnPageChangeListener{
            override fun onChange(position: Int) {
                // A position of -1 is treated as unknown and replaced by the first visible item.
                var pos = position
                if(pos == -1){
                    pos = (recycler.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                }
                // Guards an empty list and a stale index after the list shrinks: with 3 images,
                // position 3 returns without touching any view.
                if((adapter.images.size == 0) || (pos >= adapter.images.size)) return
                val image = adapter.images[pos]
                val uri = Uri.fromFile(if(isCompressed) File(image.compressedPath) else File(image.originalPath))
                if(!isCompressed){
                    imageName.text = image.originalName ?: ""
                    imageSize.text = MemoryStatus.formatSize(image.originalSize)
                    // In original mode the compressed-size row appears only for an image marked
                    // compressed with a positive size; in compressed mode it is always shown.
                    if(image.compressed && image.compressedSize > 0L) {
                        compressedSizeLayout.visibility = View.VISIBLE
                        compressedSize.text =  MemoryStatus.formatSize(image.compressedSize)
                    }else{
                        compressedSizeLayout.visibility = View.GONE
                    }
                }else {
                    imageName.text = image.compressedName ?: ""
                    // The main size field shows originalSize in both modes, so in compressed mode
                    // the two rows read as before and after.
                    imageSize.text = MemoryStatus.formatSize(image.originalSize)
                    compressedSizeLayout.visibility = View.VISIBLE
                    compressedSize.text = MemoryStatus.formatSize(image.compressedSize)
                }
                try {
                    // Read the resolution from EXIF off the main thread, then show it
                    GlobalScope.launch(Dispatchers.IO) {
                        try {
                            // Missing width or length tags read as 0, giving "0 x 0". Any failure,
                            // including a null stream hitting !!, is caught below and leaves the
                            // previous resolution text in place.
                            val ei = contentResolver.openInputStream(uri)!!.use { ExifInterface(it) }
                            val width = ei.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0)
                            val length = ei.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0)

                            withContext(Dispatchers.Main){
                                imageResolution.text="$width x $length"
                            }
                        }catch (exc : Exception){
                            exc.printStackTrace()
                        }
                    }
                }catch (e: Exception){
                    e.printStackTrace()
                }
            }

        })

        // The ViewModel only hands out the repo's shared LiveData. Observing it with this activity
        // as owner stops updates once the activity is destroyed.
        val model = ViewModelProvider(this).get(ViewModel::class.java)
        model.images.observe(this, Observer {
                val first = adapter.images.isEmpty()
                // The setter calls notifyDataSetChanged, so each new list rebinds every page.
                adapter.images = it
                // Only the first list scrolls to the position the activity was opened with; a later
                // update (a delete) keeps the image the user swiped to.
                if (first) recycler.scrollToPosition(intent.getIntExtra("position", 0))

        })

        rotateImageButton.setOnClickListener {
            // The first visible item is treated as the page on screen. A negative index (nothing
            // laid out) or one past the list ends the click.
            val position = (recycler.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
            if((position < 0) || (adapter.images.size <= position)) return@setOnClickListener
            val img = adapter.images[position]
            // The coroutine runs on Main so the spinner can be toggled around rotate, which
            // suspends onto the IO dispatcher.
            GlobalScope.launch(Dispatchers.Main) {
                val file = File(if(isCompressed)img.compressedPath else img.originalPath)
                loading.visibility = View.VISIBLE
                rotate(file)
                loading.visibility = View.GONE
                // Rewriting the file updates its modification time, so it is set back to the
                // image's stored creation time.
                file.setLastModified(img.created)
                // Rebinding this page reloads the rewritten file into its ImageView.
                adapter.notifyItemChanged(position)
            }

        }

        deleteImageButton.setOnClickListener {
            val position = (recycler.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
            if((position < 0) || (adapter.images.size <= position)) return@setOnClickListener
            val img = adapter.images[position]
            val dialogView = View.inflate(this, R.layout.dialog_delete_image, null)
            val builder = AlertDialog.Builder(this)
            builder.setView(dialogView)
            val dialog = builder.create()
            // With a transparent window background, only the inflated dialog layout's own
            // background is drawn.
            dialog.window?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, android.R.color.transparent)))
            dialog.show()
            dialogView.delete.setOnClickListener { view ->
                dialog.dismiss()
                GlobalScope.launch(Dispatchers.Main) {
                    loading.visibility = View.VISIBLE
                    val path = if(isCompressed) img.compressedPath else img.originalPath
                    // Files on the SD card need the storage access grant before they can be deleted
                    if(Files.isFromSDCard(this@GalleryImageActivity, File(path)) && SettingsActivity.sdCardPath == null){
                        // The instance is kept so onActivityResult can pass the grant result to
                        // it. The delete runs only when access is granted; the spinner hides either way.
                        sdCardPermission = SDCardPermission(this@GalleryImageActivity, this@GalleryImageActivity) { granted ->
                            if(granted){
                                ImagesRepo.deleteImage(view.context, path)
                            }
                            loading.visibility = View.GONE
                        }
                    }else{
                        // The file is not on the SD card, or the SD card path is already known, so
                        // it is deleted without asking for access.
                        ImagesRepo.deleteImage(view.context, path)
                        loading.visibility = View.GONE
                    }
                }
            }
            dialogView.cancel.setOnClickListener {
                dialog.dismiss()
            }
        }

        shareImageButton.setOnClickListener {
            val position = (recycler.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
            if((position < 0) || (adapter.images.size <= position)) return@setOnClickListener
            val img = adapter.images[position]
            val share = Intent(Intent.ACTION_SEND)
            // The chooser offers apps that accept this MIME type. The read-grant flag lets the
            // chosen app open the URI built by shareUri.
            share.type = "image/jpg"
            share.putExtra(
                Intent.EXTRA_STREAM,
                    shareUri(if(isCompressed) img.compressedPath else img.originalPath)
            )
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(share, getString(R.string.share_image_using)))
        }

        showHideInfo.setOnClickListener {
            // Each tap flips the info panel between visible and gone.
            infoLayout.visibility =
                if (infoLayout.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
    }

    /**
     * The list lives in ImagesRepo, not in this ViewModel, so it outlives both the ViewModel and
     * the activity.
     */
    class ViewModel : androidx.lifecycle.ViewModel() {
        val images = ImagesRepo.galleryImages
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is forwarded. If no delete has needed SD card access, the safe call does
        // nothing.
        sdCardPermission?.onResult(requestCode, resultCode, data)
    }

    // Rewrites the file as JPEG, turned 90 degrees further than its EXIF orientation
    private suspend fun rotate(image: File){
        withContext(Dispatchers.IO) {
            try {
                val exif = FileInputStream(image).use { ExifInterface(it) }
                // If the orientation tag is missing, the default ORIENTATION_NORMAL maps to 0
                // below.
                val orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )
                val rotate = when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270
                    else -> 0
                }
                val stream = contentResolver.openInputStream(Uri.fromFile(image))
                val bitmap = stream.use { BitmapFactory.decodeStream(it) }
                val matrix = Matrix()
                // The pixels are turned by the EXIF rotation plus 90 degrees. For example,
                // ORIENTATION_ROTATE_90 gives 90 + 90 = 180 degrees, and a normal image gives 90
                // degrees.
                matrix.postRotate((rotate + 90).toFloat())
                // The filter flag true smooths the pixels while the matrix transforms them.
                val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                // The original file is overwritten in place as JPEG at quality 100, whatever its
                // former format.
                FileOutputStream(image).use { rotated.compress(Bitmap.CompressFormat.JPEG, 100, it) }
                // Both bitmaps are recycled only after compress has finished writing, since
                // compress reads the rotated pixels.
                bitmap.recycle()
                rotated.recycle()
                // The path is scanned so the media store picks up the new content; the callback
                // only logs the result.
                MediaScannerConnection.scanFile(
                    this@GalleryImageActivity,
                    arrayOf(image.path),
                    null
                ) { path, uri -> println("Path : $path , Uri: $uri") }
            }catch (e: Exception){
                // Any failure is recorded and swallowed, so the caller still hides the spinner and
                // rebinds the page.
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }


    inner class Adapter: RecyclerView.Adapter<Holder>(){
        /**
         * The list is only replaced as a whole, never changed in place, so the setter's full
         * rebind covers every update.
         */
        var images: List<Image> = arrayListOf()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            // Inflating with a null parent gives the view no layout params, so MATCH_PARENT is set
            // by hand to make each item fill the recycler as one page.
            val view = View.inflate(parent.context, R.layout.recycler_gallery_image, null)
            view.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT)
            return Holder(view)

        }



        override fun getItemCount(): Int {
            return images.size
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val image = images[position]
            holder.itemView.apply {
                imageView.glideLarge(if(isCompressed)image.compressedPath else image.originalPath, true)
            }
        }
    }

    /**
     * The holder keeps no fields; onBindViewHolder reaches the views through synthetic accessors
     * on itemView.
     */
    class Holder(view: View) : RecyclerView.ViewHolder(view)

    override fun onDestroy() {
        /**
         * The shared list is cleared so the next observer does not receive this gallery's images,
         * unless the viewer is only recreated (a rotation) and observes it again.
         * postValue applies the change asynchronously.
         */
        if (!isChangingConfigurations) ImagesRepo.galleryImages.postValue(arrayListOf())
        super.onDestroy()
    }
}
