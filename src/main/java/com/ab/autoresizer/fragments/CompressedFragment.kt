/*
 * Shows the compressed images from ImageHelper in a three-column grid backed by SectionAdapter,
 * with rows of adapter view type 0 spanning the full width. Loading on resume, searching, picking
 * a sort order and deleting all go through applyFilter. applyFilter filters allImages by name,
 * sorts by currentSortBy and hands the result to the adapter. onDelete, onShare and onBackPressed
 * are public and work on a copy of the adapter's selection or its selection state. Deleting SD
 * card images can wait on an SDCardPermission, whose result arrives through onActivityResult.
 */
package com.ab.autoresizer.fragments

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ab.autoresizer.R
import com.ab.autoresizer.activities.GalleryActivity
import com.ab.autoresizer.activities.SettingsActivity
import com.ab.autoresizer.adapter.SectionAdapter
import com.ab.autoresizer.background.Files
import com.ab.autoresizer.database.ImageHelper
import com.ab.autoresizer.database.entities.Image
import com.ab.autoresizer.repo.ImagesRepo
import com.ab.autoresizer.sdcardpermission.SDCardPermission
import com.ab.autoresizer.utils.shareUri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.File

/**
 * The host must be a GalleryActivity, because onSelection and updateText cast requireActivity() to
 * it.
 */
class CompressedFragment : Fragment(R.layout.fragment_compressed) {
    /**
     * Sort codes that applyFilter compares against; DEFAULT means no sorting is applied here.
     */
    val ORDER_BY_DEFAULT=-1
    val ORDER_BY_TIME_ASEC=0
    val ORDER_BY_TIME_DES=1
    val ORDER_BY_NAME_ASEC=2
    val ORDER_BY_NAME_DES=3
    val ORDER_BY_SIZE_ASEC=4
    val ORDER_BY_SIZE_DES=5
    /**
     * Set only by the sort popup and lost when the fragment instance is recreated.
     */
    var  currentSortBy=ORDER_BY_DEFAULT

    /**
     * The full unfiltered list, reloaded in onResume and after each deletion.
     */
    private lateinit var allImages : List<Image>

    private lateinit var sectionAdapter: SectionAdapter

    /**
     * Created only when a deletion needs SD card access, and kept so onActivityResult can hand it
     * the activity result.
     */
    private var sdCardPermission: SDCardPermission? = null

    /**
     * The list most recently passed to the adapter, after filtering and sorting.
     */
    private lateinit var filteredImages : List<Image>

    /**
     * Reloads on every resume so images changed elsewhere show up. The placeholder depends on
     * allImages, not filteredImages, so a search with no matches still hides it.
     */
    override fun onResume() {
        super.onResume()
        allImages = ImageHelper.getCompressedImages()
        applyFilter()
        if(allImages.isEmpty()) {
            requireView().findViewById<ImageView>(R.id.placeHolder).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ImageView>(R.id.placeHolder).visibility = View.GONE
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        sectionAdapter = SectionAdapter(this, selectable = true, isCompressed = true)

        val gridLayoutManager = GridLayoutManager(requireActivity(), 3)

        // Type 0 rows take all 3 spans and every other item takes 1, so images fill three per row
        // under each full-width row.
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // view type 0 takes the whole row
                return if (sectionAdapter.getSectionItemViewType(position) == 0) {
                    3
                } else {
                    1
                }
            }
        }

        requireView().findViewById<RecyclerView>(R.id.recycler).layoutManager = gridLayoutManager
        requireView().findViewById<RecyclerView>(R.id.recycler).adapter = sectionAdapter

        requireView().findViewById<ImageView>(R.id.selectAll).setOnClickListener {
            sectionAdapter.selectAll()
        }

        // Filtering runs only on the keyboard's search action, not while typing. Returning true
        // consumes that action.
        requireView().findViewById<EditText>(R.id.queryTv).setOnEditorActionListener { _, actionId, _ ->
            if(actionId == IME_ACTION_SEARCH) {
                applyFilter()
                true
            } else {
                false
            }
        }

        // Each menu choice stores its code and re-runs applyFilter on the current query. An
        // unmatched id leaves currentSortBy as it was but still refilters.
        requireView().findViewById<ImageView>(R.id.sortByButton).setOnClickListener {
            PopupMenu(it.context, it).apply {
                menuInflater.inflate(R.menu.sort_menu, menu)
                setOnMenuItemClickListener {
                    when(it.itemId) {
                        R.id.sortDefault -> currentSortBy = ORDER_BY_DEFAULT
                        R.id.sortTimeAsec ->currentSortBy = ORDER_BY_TIME_ASEC
                        R.id.sortTimeDes ->currentSortBy = ORDER_BY_TIME_DES
                        R.id.sortNameAsec ->currentSortBy = ORDER_BY_NAME_ASEC
                        R.id.sortNameDes ->currentSortBy = ORDER_BY_NAME_DES
                        R.id.sortSizeAsec ->currentSortBy = ORDER_BY_SIZE_ASEC
                        R.id.sortSizeDes ->currentSortBy = ORDER_BY_SIZE_DES

                    }
                    applyFilter()
                    true
                }
                show()
            }
        }
    }

    /**
     * Returns early if onViewCreated has not run yet. It shows the confirm dialog and then calls
     * the activity's onBackPressed right away, without waiting for the user's choice.
     */
    fun onDelete() {
        if(!::sectionAdapter.isInitialized) return
        // clone() gives a separate list, so whatever clearSelection later does to the adapter's
        // selectedImages does not change what gets deleted.
        val selectedImages = sectionAdapter.selectedImages.clone() as ArrayList<Image>

        val dialogView = View.inflate(requireContext(), R.layout.dialog_delete_image, null)
        val builder = AlertDialog.Builder(requireContext())
        builder.setView(dialogView)
        val dialog = builder.create()
        // Replaces the dialog window's default background with a transparent one.
        dialog.window?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(requireContext(), android.R.color.transparent)))

        dialog.show()

        dialogView.findViewById<TextView>(R.id.titleTv).text = getString(R.string.delete_images)
        dialogView.findViewById<TextView>(R.id.messageTv).text = getString(R.string.are_you_sure_you_want_to_delete_selected_images)
        dialogView.findViewById<TextView>(R.id.delete).setOnClickListener {
            dialog.dismiss()
            sectionAdapter.clearSelection()
            // The SD card checks, the deletion and the reload all run on the main thread.
            GlobalScope.launch(Dispatchers.Main) {
                var hasSdCardImages = false
                // The flag becomes true if any selected compressed file is on the SD card.
                selectedImages.map { it.compressedPath }.forEach {
                    if (Files.isFromSDCard(requireContext(), File(it))) hasSdCardImages = true
                }
                // SD card images need granted access only when SettingsActivity.sdCardPath is
                // still null; in that case deletion waits for the permission callback and runs
                // only if access was granted.
                if(hasSdCardImages && SettingsActivity.sdCardPath == null) {
                    sdCardPermission = SDCardPermission(
                        requireContext(),
                        fragment = this@CompressedFragment
                    ){ sdcardAccessed ->
                        if(sdcardAccessed) {
                            ImagesRepo.deleteImage(this@CompressedFragment.requireContext(), selectedImages, isCompressed = true)
                            // Reloads after deleting, with the same placeholder rule as onResume.
                            allImages = ImageHelper.getCompressedImages()
                            applyFilter()
                            if(allImages.isEmpty()) {
                                requireView().findViewById<ImageView>(R.id.placeHolder).visibility = View.VISIBLE
                            } else {
                                requireView().findViewById<ImageView>(R.id.placeHolder).visibility = View.GONE
                            }
                        }
                    }
                } else {
                    // No selected file is on the SD card, or access is already known through
                    // sdCardPath, so deletion runs at once.
                    ImagesRepo.deleteImage(requireContext(), selectedImages, isCompressed = true)
                    allImages = ImageHelper.getCompressedImages()
                    applyFilter()
                    if(allImages.isEmpty()) {
                        requireView().findViewById<ImageView>(R.id.placeHolder).visibility = View.VISIBLE
                    } else {
                        requireView().findViewById<ImageView>(R.id.placeHolder).visibility = View.GONE
                    }
                }
            }
        }
        dialogView.findViewById<TextView>(R.id.cancel).setOnClickListener {
            dialog.dismiss()
        }

        requireActivity().onBackPressed()
    }

    /**
     * Builds a share URI for each selected compressed file and sends them all in one
     * ACTION_SEND_MULTIPLE chooser with read access granted. An empty selection still opens the
     * chooser with an empty list.
     */
    fun onShare() {
        if(!::sectionAdapter.isInitialized) return
        val selectedImages = sectionAdapter.selectedImages.clone() as ArrayList<Image>
        val files = ArrayList<Uri>()

        selectedImages.forEach {
            files.add(requireContext().shareUri(it.compressedPath))
        }

        val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
        // The same MIME type is declared for every file, whatever its real format.
        intent.type = "image/jpg"
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files)
        startActivity(Intent.createChooser(intent, "Share image using"))

        requireActivity().onBackPressed()
    }

    /**
     * Throws ClassCastException if the host activity is not a GalleryActivity.
     */
    fun onSelection(start: Boolean) {
        (requireActivity() as GalleryActivity).onSelection(start)
    }

    fun updateText(text: String) {
        (requireActivity() as GalleryActivity).onUpdateText(text)
    }

    /**
     * Passes every result to the pending SDCardPermission if there is one. With none, the result
     * is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        sdCardPermission?.apply {
            onResult(requestCode, resultCode, data)
        }
    }

    /**
     * A null or blank query means no filter. For example, " " trims to "" and so shows all images.
     */
    internal fun applyFilter() {
        val query = requireView().findViewById<EditText>(R.id.queryTv).text?.toString()?.trim()
        val filter = if(query != null && query != "") query else null

        filteredImages =
            if (filter != null) {
            allImages.filter {
                // The match uses only the last path segment without its final extension. So "cat"
                // matches "Cat_01.jpg" through "Cat_01", but "jpg" does not match "photo.jpg".
                val name = File(it.originalName).nameWithoutExtension
                name.contains(filter, ignoreCase = true)
            }
        } else {
            allImages
        }
        // ordered tells the adapter whether this method sorted the list. It becomes false only for
        // DEFAULT or an unknown code.
        var ordered = true
        filteredImages = if(currentSortBy== ORDER_BY_TIME_ASEC|| currentSortBy== ORDER_BY_NAME_ASEC|| currentSortBy== ORDER_BY_SIZE_ASEC) {
            if(currentSortBy== ORDER_BY_TIME_ASEC) {
            filteredImages.sortedBy { fImage -> fImage.created }
             }else if(currentSortBy== ORDER_BY_NAME_ASEC){
                // Names compare by case-sensitive String order, so "Zebra" sorts before "apple".
                // sortedBy is stable, so equal keys keep their loaded order.
                filteredImages.sortedBy { fImage -> fImage.originalName }
            }
            else {
                filteredImages.sortedBy { fImage -> fImage.compressedSize }
            }
        } else if(currentSortBy== ORDER_BY_TIME_DES|| currentSortBy== ORDER_BY_NAME_DES|| currentSortBy== ORDER_BY_SIZE_DES){
            if (currentSortBy== ORDER_BY_TIME_DES) {
                filteredImages.sortedByDescending { fImage -> fImage.created }
            } else if (currentSortBy== ORDER_BY_NAME_DES) {
                filteredImages.sortedByDescending { fImage -> fImage.originalName }
            } else {
                filteredImages.sortedByDescending { fImage -> fImage.compressedSize }
            }
        }
        else {
            ordered = false
            filteredImages
        }
        sectionAdapter.setImages(filteredImages, ordered)
    }

    /**
     * Returns true when it consumed the back press by clearing an active selection. It returns
     * false when the adapter is not ready or nothing is selected, leaving the press to the caller.
     */
    fun onBackPressed(): Boolean {
        if(::sectionAdapter.isInitialized) {
            if(sectionAdapter.selection) {
                sectionAdapter.clearSelection()
                return true
            }
        }
        return false
    }
}
