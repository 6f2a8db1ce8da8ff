/*
 * Shows a three-column grid of images that have not been compressed in place, with search,
 * sorting, multi-select and delete, share and compress actions. Image data comes from
 * ImagesRepo.images through the nested ViewModel. Each emission rebuilds allImages, and
 * applyFilter then narrows it by the query, orders it by currentSortBy and passes the result to
 * sectionAdapter. The delete, share and compress actions each copy sectionAdapter.selectedImages
 * first and then call the host activity's onBackPressed. The host is cast to GalleryActivity for
 * selection and text callbacks, and sdCardPermission carries a pending SD-card request from
 * onDelete to onActivityResult.
 */
package com.ab.autoresizer.fragments

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ab.autoresizer.R
import com.ab.autoresizer.activities.CompressionActivity
import com.ab.autoresizer.activities.GalleryActivity
import com.ab.autoresizer.activities.SettingsActivity
import com.ab.autoresizer.adapter.SectionAdapter
import com.ab.autoresizer.background.Files
import com.ab.autoresizer.database.ImageHelper
import com.ab.autoresizer.database.entities.Image
import com.ab.autoresizer.repo.ImagesRepo
import com.ab.autoresizer.sdcardpermission.SDCardPermission
import com.ab.autoresizer.utils.shareUri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class CompressibleFragment : Fragment(R.layout.fragment_compressible) {
    /**
     * Sort codes that applyFilter matches on; any value not listed here falls to its else branch
     * and keeps observer order.
     */
    val ORDER_BY_DEFAULT = -1
    val ORDER_BY_TIME_ASEC = 0
    val ORDER_BY_TIME_DES = 1
    val ORDER_BY_NAME_ASEC = 2
    val ORDER_BY_NAME_DES = 3
    val ORDER_BY_SIZE_ASEC = 4
    val ORDER_BY_SIZE_DES = 5
    /**
     * Created in onViewCreated; onShare, onCompressClick and onBackPressed check isInitialized
     * because they can be called before the view exists.
     */
    internal lateinit var sectionAdapter: SectionAdapter
    /**
     * Stays set across query changes, so a new search keeps the chosen order.
     */
    var currentSortBy = ORDER_BY_DEFAULT
    /**
     * Assigned only by the LiveData observer, so it must have received one emission before
     * applyFilter reads it.
     */
    private lateinit var allImages : List<Image>
    private lateinit var filteredImages : List<Image>
    /**
     * Obtained with ViewModelProvider(this), so it is scoped to this fragment and only exposes the
     * repository's LiveData.
     */
    class ViewModel : androidx.lifecycle.ViewModel(){
        val images = ImagesRepo.images
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sectionAdapter = SectionAdapter(this)
        // Items of view type 0 take all 3 spans and the rest take 1, so a header followed by 5
        // images lays out as a header row, then a row of 3 and a row of 2.
        val gridLayoutManager = GridLayoutManager(requireActivity(), 3)
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Section headers span the whole row
                return if (sectionAdapter.getSectionItemViewType(position) == 0) 3 else 1
            }
        }
        requireView().findViewById<RecyclerView>(R.id.recycler).layoutManager = gridLayoutManager
        requireView().findViewById<RecyclerView>(R.id.recycler).adapter = sectionAdapter
        val viewModel = ViewModelProvider(this)[ViewModel::class.java]
        // Bound to viewLifecycleOwner, so updates stop when the view is destroyed and the filter
        // and sort are reapplied on every emission.
        viewModel.images.observe(viewLifecycleOwner){ data->
            // Skip images that were already compressed in place (compressed file replaced the original)
            val compressedImages = ImageHelper.getCompressedImages().filter { it.originalPath == it.compressedPath }.map { it.originalPath }
            // An image is dropped if its originalSize is 0 or its originalPath appears in
            // compressedImages.
            allImages = data.filter { it.originalSize > 0 && !compressedImages.contains(it.originalPath) }.toMutableList()
            applyFilter()
            // The placeholder follows allImages, not the filtered list, so a search that matches
            // nothing still hides it.
            if (allImages.isEmpty()) requireView().findViewById<ImageView>(R.id.placeHolder).visibility = View.VISIBLE else requireView().findViewById<ImageView>(R.id.placeHolder).visibility = View.GONE
        }
        requireView().findViewById<ImageView>(R.id.selectAll).setOnClickListener {
            sectionAdapter.selectAll()
        }

        // Filtering reruns only on the keyboard's search action, not on each keystroke; returning
        // true consumes that action.
        requireView().findViewById<EditText>(R.id.queryTv).setOnEditorActionListener { v, actionId, event ->
            when (actionId) {
                EditorInfo.IME_ACTION_SEARCH -> {
                    applyFilter()

                    return@setOnEditorActionListener true
                }
            }

            return@setOnEditorActionListener false
        }
        requireView().findViewById<ImageView>(R.id.sortByButton).setOnClickListener { v ->
            val popup = PopupMenu(v.context, v)
            popup.menuInflater.inflate(R.menu.sort_menu, popup.menu)
            // Each choice only changes currentSortBy and reruns applyFilter, so the current query
            // text is kept.
            popup.setOnMenuItemClickListener { menuItem ->
                when (menuItem.itemId) {
                    R.id.sortDefault -> currentSortBy = ORDER_BY_DEFAULT
                    R.id.sortTimeAsec -> currentSortBy = ORDER_BY_TIME_ASEC
                    R.id.sortTimeDes -> currentSortBy = ORDER_BY_TIME_DES
                    R.id.sortNameAsec -> currentSortBy = ORDER_BY_NAME_ASEC
                    R.id.sortNameDes -> currentSortBy = ORDER_BY_NAME_DES
                    R.id.sortSizeAsec -> currentSortBy = ORDER_BY_SIZE_ASEC
                    R.id.sortSizeDes -> currentSortBy = ORDER_BY_SIZE_DES
                }
                applyFilter()
                return@setOnMenuItemClickListener true
            }
            popup.show()
        }
    }

    internal fun applyFilter(){
        val queryTv = requireView().findViewById<EditText>(R.id.queryTv)
        // A blank or whitespace-only query becomes null, which leaves the list unfiltered.
        val query = queryTv.text.toString().trim().ifEmpty { null }
        // Matching is a case-insensitive substring test on the name without its extension, so
        // "img" matches "IMG_01.jpg" but "jpg" does not match "photo.jpg".
        filteredImages = query?.let { query ->
            allImages.filter { File(it.originalName).nameWithoutExtension.contains(query,true) }
        } ?: allImages


        // The Boolean tells the adapter whether an explicit sort was applied; the default and
        // unknown codes pass false with the unsorted list.
        val sort = when(currentSortBy){
            ORDER_BY_DEFAULT ->{
                Pair(false, filteredImages)
            }
            ORDER_BY_TIME_ASEC ->{
                Pair(true, filteredImages.sortedBy {it.created })
            }
            ORDER_BY_TIME_DES ->{
                Pair(true, filteredImages.sortedByDescending {it.created })
            }
            ORDER_BY_NAME_ASEC ->{
                Pair(true, filteredImages.sortedBy {it.originalName })
            }
            ORDER_BY_NAME_DES ->{
                Pair(true, filteredImages.sortedByDescending {it.originalName })
            }
            ORDER_BY_SIZE_ASEC ->{
                Pair(true, filteredImages.sortedBy {it.originalSize })
            }
            ORDER_BY_SIZE_DES ->{
                Pair(true, filteredImages.sortedByDescending {it.originalSize })
            }
            else ->{
                Pair(false, filteredImages)
            }
        }
        filteredImages = sort.second
        sectionAdapter.setImages(filteredImages, sort.first)
    }

    fun onDelete() {
        // Copied before clearSelection runs in the delete handler, so the coroutine still has the
        // chosen images afterwards.
        val selectedImages = ArrayList(sectionAdapter.selectedImages)
        val dialogView = View.inflate(requireContext(), R.layout.dialog_delete_image, null)
        val builder = AlertDialog.Builder(requireContext())
        builder.setView(dialogView)
        val alertDialog = builder.create()
        alertDialog.window?.setBackgroundDrawable(
                ColorDrawable(ContextCompat.getColor(requireContext(), android.R.color.transparent))
        )
        alertDialog.show()
        dialogView.findViewById<TextView>(R.id.titleTv).text = getString(R.string.delete_images)
        dialogView.findViewById<TextView>(R.id.messageTv).text = getString(R.string.are_you_sure_you_want_to_delete_selected_images)
        dialogView.findViewById<TextView>(R.id.delete).setOnClickListener { v ->
            alertDialog.dismiss()
            sectionAdapter.clearSelection()
            GlobalScope.launch(Dispatchers.Main) {
                var isSelectedFromSDCard = false
                // Every selected path is checked; a single file on the SD card is enough to need
                // the permission path.
                selectedImages.map { it.originalPath }.forEach { path ->
                    if (Files.isFromSDCard(requireContext(), File(path)))
                        isSelectedFromSDCard = true

                }
                // The user is asked for SD access only when a selected file is on the SD card and
                // no SD path is stored; deletion then waits for the grant callback, otherwise it
                // runs at once.
                if (isSelectedFromSDCard && SettingsActivity.sdCardPath == null)
                    sdCardPermission = SDCardPermission(requireContext(), null, this@CompressibleFragment) { granted->
                        if (granted)
                            ImagesRepo.deleteImage(v.context, selectedImages, false)
                    }
                else
                    ImagesRepo.deleteImage(v.context, selectedImages, false)
            }
        }
        dialogView.findViewById<TextView>(R.id.cancel).setOnClickListener { alertDialog.dismiss() }
        // Runs right after the dialog is shown, before either button is tapped.
        requireActivity().onBackPressed()
    }

    /**
     * Holds the pending SD request so onActivityResult can forward the result to it; each new
     * request replaces it.
     */
    internal var sdCardPermission: SDCardPermission? = null
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        sdCardPermission?.let { it.onResult(requestCode, resultCode, intent) }
    }

    fun onShare() {
        // Returns without effect if the view has not been created yet.
        if (!this::sectionAdapter.isInitialized) return
        val selectedImages = ArrayList(sectionAdapter.selectedImages)
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
        intent.type = "image/jpg"
        val imageUris = ArrayList<Uri>()
        // Each original path is turned into a shareable Uri; FLAG_GRANT_READ_URI_PERMISSION below
        // lets the receiving app read them.
        selectedImages.forEach {
            imageUris.add(requireContext().shareUri(it.originalPath))
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        startActivity(Intent.createChooser(intent, "Share image using"))
        requireActivity().onBackPressed()
    }

    /**
     * Throws ClassCastException if the host is not a GalleryActivity.
     */
    fun onSelection(enable: Boolean) {
        (requireActivity() as GalleryActivity).onSelection(enable)
    }

    fun onCompressClick() {
        if (!this::sectionAdapter.isInitialized)
            return
        // The copy is published through the repository's LiveData, and the "FromSelection" extra
        // marks the launch as coming from a selection.
        ImagesRepo.selectedImages.value = ArrayList(sectionAdapter.selectedImages)
        startActivity(Intent(requireContext(), CompressionActivity::class.java).putExtra("FromSelection", true))
        requireActivity().onBackPressed()
    }

    /**
     * For example, text "3" becomes "3 " followed by the compress string.
     */
    fun updateText(text: String) {
        (requireActivity() as GalleryActivity).onUpdateText("${text} ${getString(R.string.compress)}")
    }

    /**
     * Returns true only when an active selection was cleared, which consumes the back press; false
     * leaves handling to the caller.
     */
    fun onBackPressed(): Boolean {
        if (!this::sectionAdapter.isInitialized)
            return false
        if (sectionAdapter.selection) {
            sectionAdapter.clearSelection()
            return true
        }
        return false
    }
}
