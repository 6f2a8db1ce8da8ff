package com.ab.autoresizer.utils

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView that moves one page at a time and tells its listener the page it rests on.
 */
class SnappyRecyclerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    private val snapHelper = PagerSnapHelper()
    private var onPageChangeListener: OnPageChangeListener? = null
    private var currentPage = NO_POSITION

    init {
        snapHelper.attachToRecyclerView(this)
    }

    fun setOnPageChangeListener(listener: OnPageChangeListener) {
        onPageChangeListener = listener
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        if (state == SCROLL_STATE_IDLE)
            reportPage()
    }

    override fun onScrolled(dx: Int, dy: Int) {
        super.onScrolled(dx, dy)
        // A layout (the first one, scrollToPosition or new data) can change the page without any
        // scrolling, so the page is also reported when it differs while idle.
        if (scrollState == SCROLL_STATE_IDLE && pagePosition() != currentPage)
            reportPage()
    }

    /**
     * NO_POSITION (-1) when no page is laid out.
     */
    private fun pagePosition(): Int {
        val view = layoutManager?.let { snapHelper.findSnapView(it) } ?: return NO_POSITION
        return getChildAdapterPosition(view)
    }

    private fun reportPage() {
        currentPage = pagePosition()
        onPageChangeListener?.onChange(currentPage)
    }

    interface OnPageChangeListener {
        fun onChange(position: Int)
    }
}
