// Replacement for the sectioned RecyclerView adapter library (io.github.luizgrp.sectionedrecyclerviewadapter):
// lays out each added section as its header row followed by its item rows.
package io.github.luizgrp.sectionedrecyclerviewadapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

open class SectionedRecyclerViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val sections = ArrayList<Section>()

    fun addSection(section: Section) {
        sections.add(section)
    }

    fun removeAllSections() {
        sections.clear()
    }

    /** 0 for a section header, 1 for an item. */
    fun getSectionItemViewType(position: Int): Int = if (locate(position).second < 0) HEADER else ITEM

    override fun getItemCount(): Int = sections.sumOf { it.getContentItemsTotal() + 1 }

    // Each section gets its own pair of view types, so its own layouts and view holders are used.
    override fun getItemViewType(position: Int): Int {
        val (index, positionInSection) = locate(position)
        return index * 2 + if (positionInSection < 0) HEADER else ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val section = sections[viewType / 2]
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType % 2 == HEADER)
            section.getHeaderViewHolder(inflater.inflate(section.parameters.headerResourceId, parent, false))
        else
            section.getItemViewHolder(inflater.inflate(section.parameters.itemResourceId, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val (index, positionInSection) = locate(position)
        if (positionInSection < 0)
            sections[index].onBindHeaderViewHolder(holder)
        else
            sections[index].onBindItemViewHolder(holder, positionInSection)
    }

    /** The section index and the item position inside it; -1 for the section's header. */
    private fun locate(position: Int): Pair<Int, Int> {
        var start = 0
        sections.forEachIndexed { index, section ->
            val end = start + 1 + section.getContentItemsTotal()
            if (position < end) return Pair(index, position - start - 1)
            start = end
        }
        throw IndexOutOfBoundsException("No row at position $position")
    }

    private companion object {
        const val HEADER = 0
        const val ITEM = 1
    }
}
