/*
 * Backs a sectioned image grid hosted by one of four fragment types. It groups images into one
 * section per calendar day, or into a single sorted section, and keeps a list of selected images.
 * setImages rebuilds the sections and the total count that selectAll compares against. imageSelect
 * and selectAll change selectedImages and then send a count-and-size label to the fragment.
 * Selecting more than five images is gated: with no purchases and canSelectFivePlus false, a
 * WatchAdDialog is shown, and its callback sets the flag.
 */
package com.ab.autoresizer.adapter

import androidx.fragment.app.Fragment
import com.ab.autoresizer.R
import com.ab.autoresizer.ads.WatchAdDialog
import com.ab.autoresizer.database.entities.Image
import com.ab.autoresizer.fragments.AlbumsFragment
import com.ab.autoresizer.fragments.CompressedFragment
import com.ab.autoresizer.fragments.CompressibleFragment
import com.ab.autoresizer.fragments.OriginalFragment
import com.ab.autoresizer.purchase.AppPurchase
import com.ab.autoresizer.utils.MemoryStatus
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import java.text.SimpleDateFormat
import java.util.Locale

class SectionAdapter(
    private val fragment: Fragment,
    private val selectable: Boolean = true,
    private val isCompressed: Boolean = false
) : SectionedRecyclerViewAdapter() {

    /**
     * When selectable is false, the setter returns before storing the value, so selection stays
     * false and the fragment is never told. Otherwise the value is stored and forwarded only if
     * the fragment is one of the four known types.
     */
    var selection = false
        set(value) {
            if (!selectable)
                return
            field = value
            if (fragment is OriginalFragment)
                fragment.onSelection(value)
            else if (fragment is AlbumsFragment)
                fragment.onSelection(value)
            else if (fragment is CompressibleFragment)
                fragment.onSelection(value)
            else if (fragment is CompressedFragment)
                fragment.onSelection(value)
        }
    private var totalImagesCount = 0
    var canSelectFivePlus = false
    private var mySections = ArrayList<ImagesSection>()
    /**
     * Assigning null stores an empty list, so this property never reads back null.
     */
    var allImages: List<Image>? = ArrayList()
        set(value) {
            field = value ?: ArrayList()
        }
    val selectedImages = arrayListOf<Image>()

    /**
     * Returns true when the image is added, false when it is removed, and null when the sixth pick
     * is blocked by the ad dialog. The dialog callback only sets the flag, so the blocked image is
     * not added and must be tapped again. The label is refreshed in all three cases.
     */
    fun imageSelect(image: Image): Boolean? {
        val addImage: () -> Boolean = {
            selectedImages.add(image)
            true
        }
        return if (selectedImages.contains(image)) {
            selectedImages.remove(image)
            // Deselecting the last image leaves selection mode and redraws the whole grid through
            // clearSelection.
            if (selectedImages.isEmpty())
                clearSelection()
            false
        } else {
            // Going past five images needs a purchase or a watched ad
            if (selectedImages.size == 5) {
                if (AppPurchase.purchases.isEmpty() && !canSelectFivePlus) {
                    WatchAdDialog(
                        fragment.requireActivity()
                    ) {
                        canSelectFivePlus = true
                    }
                    null
                } else {
                    addImage()
                }
            } else {
                addImage()
            }
        }.also { updateText() }
    }

    private fun updateText() {
        var text = "${selectedImages.size} ${fragment.requireContext().getString(R.string.selected)} "
        // Sums compressed sizes for the compressed view and original sizes otherwise.
        val size = selectedImages.sumOf {
            if (isCompressed) it.compressedSize else it.originalSize
        }
        text += "(" + MemoryStatus.formatSize(size) + ")"
        if (fragment is OriginalFragment)
            fragment.updateText(text)
        else if (fragment is AlbumsFragment)
            fragment.updateText(text)
        else if (fragment is CompressibleFragment)
            fragment.updateText(text)
        else if (fragment is CompressedFragment)
            fragment.updateText(text)
    }

    fun clearSelection() {
        selection = false
        selectedImages.clear()
        notifyDataSetChanged()
    }

    fun selectAll() {
        // This is a toggle decided by count alone: if the count already equals the total, the call
        // clears the selection.
        if (selectedImages.size == totalImagesCount) {
            clearSelection()
        } else {
            val selectAllNow: () -> Unit = {
                selectedImages.clear()
                for (section in mySections) {
                    section.images?.let { selectedImages.addAll(it) }
                }
                selection = true
                notifyDataSetChanged()
            }
            // The callback runs after the ad, so it must select and relabel by itself. The
            // updateText call at the end of the method has already run by then.
            if (totalImagesCount > 5) {
                if (AppPurchase.purchases.isEmpty() && !canSelectFivePlus) {
                    WatchAdDialog(fragment.requireActivity()) {
                        canSelectFivePlus = true
                        selectAllNow()
                        updateText()
                    }
                } else {
                    selectAllNow()
                }
            } else {
                selectAllNow()
            }
        }
        // This also runs while an ad dialog is still open, so at that point the label shows the
        // old selection.
        updateText()
    }

    fun setImages(images: List<Image>?, ordered: Boolean = false) {
        removeAllSections()
        if (images != null) {
            if (ordered) {
                val imagesSection = ImagesSection(
                    fragment.requireContext().getString(R.string.sorted),
                    images.toMutableList(),
                    isCompressed, this
                )
                addSection(
                    imagesSection
                )
                mySections = arrayListOf(imagesSection)
            } else {
                // Images whose creation dates format to the same day string share a section.
                val sections = HashMap<String, ArrayList<Image>>()
                for (image in images) {
                    val date = SimpleDateFormat(
                        "MMM dd, yyyy",
                        Locale.getDefault()
                    ).format(image.created)
                    if (sections[date] == null)
                        sections[date] = ArrayList()
                    sections[date]!!.add(image)
                }

                val finalSections = ArrayList<ImagesSection>()
                for ((key, value) in sections.entries) {
                    if (value.size > 1) {
                        value.sortByDescending { image ->
                            image.created
                        }
                    }
                    finalSections.add(ImagesSection(key, value, isCompressed, this))
                }
                // HashMap order is arbitrary, so this sort puts the newest day first. It parses
                // each title with the same pattern and locale that produced it.
                if (finalSections.size > 1) {
                    finalSections.sortByDescending {
                        SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).parse(it.title)
                    }
                }
                if (finalSections.size > 0) {
                    finalSections[0].topMargin = true
                }
                finalSections.forEach { section ->
                    addSection(
                        section
                    )
                }
                mySections = finalSections
            }
        }
        // A null list gives a count of zero. selectedImages is not cleared here.
        totalImagesCount = images?.size ?: 0
        allImages = images
        notifyDataSetChanged()
    }
}
