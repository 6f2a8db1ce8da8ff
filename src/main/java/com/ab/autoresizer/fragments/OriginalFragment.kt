/*
 * Shows the repository's images in a three-column grid through SectionAdapter, with a text search
 * and a sort menu. The view model's image list is stored in allImages, and applyFilter rebuilds
 * the visible list from it, the query field and currentSortBy. It runs on each new list, on the
 * keyboard search action and on each sort menu choice. applyFilter reads allImages, so it relies
 * on the observer having delivered a list first. onBackPressed lets the host use a back press to
 * clear an active selection.
 */
package com.ab.autoresizer.fragments

import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ab.autoresizer.R
import com.ab.autoresizer.adapter.SectionAdapter
import com.ab.autoresizer.database.entities.Image
import com.ab.autoresizer.repo.ImagesRepo
import java.io.File

class OriginalFragment : Fragment(R.layout.fragment_compressible) {

    private lateinit var sectionAdapter: SectionAdapter

    /**
     * Sort codes; the -1 default leaves the list in repository order and makes applyFilter pass
     * sorting = false.
     */
    val ORDER_BY_DEFAULT = -1
    val ORDER_BY_TIME_ASEC = 0
    val ORDER_BY_TIME_DES = 1
    val ORDER_BY_NAME_ASEC = 2
    val ORDER_BY_NAME_DES = 3
    val ORDER_BY_SIZE_ASEC = 4
    val ORDER_BY_SIZE_DES = 5

    private lateinit var allImages : List<Image>
    private lateinit var filteredImages : List<Image>
    /**
     * Only the sort popup changes this, so the choice holds across later data updates and
     * searches.
     */
    var currentSortBy = ORDER_BY_DEFAULT

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sectionAdapter = SectionAdapter(this)
        val layoutManager = GridLayoutManager(requireActivity(),3).apply {
            // Section headers span the whole row
            this.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // Items of view type 0 fill all 3 columns; every other item takes 1, so images
                    // sit three to a row.
                    return if (sectionAdapter.getSectionItemViewType(position) == 0)
                        3
                    else 1
                }
            }
        }
        requireView().findViewById<RecyclerView>(R.id.recycler).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.recycler).adapter = sectionAdapter

        // Initialize viewmodel
        val viewModel = ViewModelProvider(this).get(ViewModel::class.java)

        // On image change
        viewModel.images.observe(viewLifecycleOwner) {
            // Each emission replaces the whole list and is filtered again, so the current query
            // and sort still apply.
            allImages = it
            applyFilter()
        }

        requireView().findViewById<ImageView>(R.id.selectAll).setOnClickListener{
            sectionAdapter.selectAll()
        }

        requireView().findViewById<EditText>(R.id.queryTv).setOnEditorActionListener { v, actionId, event ->
            if(actionId == EditorInfo.IME_ACTION_SEARCH){
                applyFilter()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }

        requireView().findViewById<ImageView>(R.id.sortByButton).setOnClickListener{
            // Popup menu for choosing the sort order
            val popup = PopupMenu(it.context, it)
            popup.menuInflater.inflate(R.menu.sort_menu, popup.menu)
            popup.setOnMenuItemClickListener {
                // An unmatched id leaves currentSortBy as it was, but the list is still filtered
                // again.
                when(it.itemId){
                    R.id.sortDefault -> currentSortBy = ORDER_BY_DEFAULT
                    R.id.sortTimeAsec -> currentSortBy = ORDER_BY_TIME_ASEC
                    R.id.sortTimeDes -> currentSortBy = ORDER_BY_TIME_DES
                    R.id.sortNameAsec -> currentSortBy = ORDER_BY_NAME_ASEC
                    R.id.sortNameDes -> currentSortBy = ORDER_BY_NAME_DES
                    R.id.sortSizeAsec -> currentSortBy = ORDER_BY_SIZE_ASEC
                    R.id.sortSizeDes -> currentSortBy = ORDER_BY_SIZE_DES
                }
                applyFilter()
                true
            }
            popup.show()
        }
    }

    fun applyFilter(){
        filteredImages = allImages
        // A blank or whitespace-only query becomes null and turns off filtering.
        val q = requireView().findViewById<EditText>(R.id.queryTv).text.toString().trim().takeIf { it != "" }
        // Matches the file name without its extension, ignoring case: "cat" matches "Cat.jpg", but
        // "jpg" does not.
        if(q != null) filteredImages = filteredImages.filter { File(it.originalName).nameWithoutExtension.contains(q,true) }
        var sorting = true
        when(currentSortBy){
            // Compares the whole originalName string with String's natural order, so uppercase
            // letters sort before lowercase.
            ORDER_BY_NAME_ASEC -> filteredImages = filteredImages.sortedBy { it.originalName }
            ORDER_BY_NAME_DES -> filteredImages = filteredImages.sortedByDescending { it.originalName }
            ORDER_BY_TIME_ASEC -> filteredImages = filteredImages.sortedBy { it.created }
            ORDER_BY_TIME_DES -> filteredImages = filteredImages.sortedByDescending { it.created }
            ORDER_BY_SIZE_ASEC -> filteredImages = filteredImages.sortedBy { it.originalSize }
            ORDER_BY_SIZE_DES -> filteredImages = filteredImages.sortedByDescending { it.originalSize }
            else -> sorting = false
        }
        sectionAdapter.setImages(filteredImages, sorting)
    }

    /**
     * Returns true only when the press was used to clear a selection; it returns false if the
     * view, and so the adapter, was never created.
     */
    fun onBackPressed(): Boolean {
        if(!::sectionAdapter.isInitialized) return false
        if(sectionAdapter.selection) {
            sectionAdapter.clearSelection()
            return true
        }
        return false
    }


    fun updateText(text: String) {

    }

    fun onSelection(start: Boolean) {
    }

    /**
     * Obtained through ViewModelProvider(this), so it is scoped to this fragment and exposes the
     * repository's shared image list.
     */
    class ViewModel : androidx.lifecycle.ViewModel() {
        val images = ImagesRepo.images
    }
}
