/*
 * Renders one titled section of a sectioned RecyclerView as image thumbnails with sizes, using
 * compressed or original paths and sizes according to isCompressed. The shared SectionAdapter
 * holds the selection state: its selection flag decides how each item binds and reacts to taps,
 * and its selectedImages decides the check mark. In both modes, a long press publishes the
 * adapter's full image list to ImagesRepo.galleryImages and opens GalleryImageActivity at this
 * image's position in that list. A tap in normal mode turns on selection for the whole adapter and
 * selects the image, while a tap in selection mode toggles it.
 */
package com.ab.autoresizer.adapter

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ab.autoresizer.R
import com.ab.autoresizer.activities.GalleryImageActivity
import com.ab.autoresizer.database.entities.Image
import com.ab.autoresizer.repo.ImagesRepo
import com.ab.autoresizer.utils.MemoryStatus
import com.ab.autoresizer.utils.glideSmall
import io.github.luizgrp.sectionedrecyclerviewadapter.Section
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters

/**
 * images is nullable by type, but counting and binding dereference it with !!, so a section must
 * be built with a non-null list.
 */
class ImagesSection(val title: String, val images: List<Image>?, private val isCompressed: Boolean, private val adapter: SectionAdapter) : Section(SectionParameters.builder()
        .itemResourceId(R.layout.recycler_item_image)
        .headerResourceId(R.layout.recycler_image_section)
        .build()) {
    var topMargin = false
    override fun getContentItemsTotal(): Int {
        return images!!.size;
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return ImageHolder(view)
    }

    /**
     * The position is relative to this section, so it indexes this section's own images list.
     */
    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder.itemView.apply {
            val image = images!![position]
            findViewById<TextView>(R.id.imageSize).text = MemoryStatus.formatSize(if (isCompressed) image.compressedSize else image.originalSize)
            findViewById<ImageView>(R.id.imageView).apply {

                glideSmall(if (isCompressed) image.compressedPath else image.originalPath)

            }
            if (adapter.selection) {
                findViewById<ImageView>(R.id.selectionCheck).visibility = View.VISIBLE
                // The check mark is recomputed from selectedImages on every bind, which restores
                // the correct state when views are recycled; contains compares with equals.
                if (adapter.selectedImages.contains(image)) {
                    findViewById<ImageView>(R.id.selectionCheck).setImageResource(R.drawable.ic_check_green_enable)

                } else {

                    // The drawable is cleared because a recycled view may still show another
                    // image's check.
                    findViewById<ImageView>(R.id.selectionCheck).setImageDrawable(null)
                }
                findViewById<ImageView>(R.id.imageView).setOnLongClickListener(object : View.OnLongClickListener {
                    override fun onLongClick(v: View?): Boolean {
                        // The position is looked up in the adapter's list across all sections
                        // rather than this section; an image not found there, giving -1, opens at
                        // position 0.
                        val index = adapter.allImages!!.indexOf(image)
                        // postValue delivers the copied list to galleryImages asynchronously, just
                        // before the gallery screen is started.
                        ImagesRepo.galleryImages.postValue(adapter.allImages!!.toMutableList())
                        context.startActivity(Intent(context, GalleryImageActivity::class.java)
                                .putExtra("position", if (index == -1) 0 else index)
                                .putExtra("isCompressed", isCompressed))
                        return true

                    }
                })
                findViewById<ImageView>(R.id.imageView).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Only a non-null result from imageSelect updates this item's check mark,
                        // without rebinding the rest of the list.
                        adapter.imageSelect(image)?.also {
                            if (it) findViewById<ImageView>(R.id.selectionCheck).setImageResource(R.drawable.ic_check_green_enable)
                            else findViewById<ImageView>(R.id.selectionCheck).setImageDrawable(null)
                        }
                    }
                })

            } else {
                findViewById<ImageView>(R.id.selectionCheck).visibility = View.GONE
                findViewById<ImageView>(R.id.imageView).setOnLongClickListener(object : View.OnLongClickListener {
                    override fun onLongClick(v: View?): Boolean {
                        val index = adapter.allImages!!.indexOf(image)
                        ImagesRepo.galleryImages.postValue(adapter.allImages!!.toMutableList())
                        context.startActivity(Intent(context, GalleryImageActivity::class.java)
                                .putExtra("position", if (index == -1) 0 else index)
                                .putExtra("isCompressed", isCompressed))
                        return true

                    }
                })
                findViewById<ImageView>(R.id.imageView).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Entering selection mode changes how every item binds, so the whole
                        // adapter is refreshed rather than only this item.
                        adapter.selection = true
                        adapter.imageSelect(image)
                        adapter.notifyDataSetChanged()

                    }
                })

            }

        }

    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderHolder(view)

    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
        holder.itemView.apply {
            findViewById<TextView>(R.id.titleTv).apply {
                text = title

            }
        }

    }

    /**
     * Both holders are plain, and every view lookup happens in the bind methods through
     * findViewById.
     */
    class HeaderHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    class ImageHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
