/*
 * Custom view that draws a light gray ring with a thicker arc on top, showing progress as a
 * fraction of a full turn. onSizeChanged works out the centre, radius and arc bounds from the view
 * size. Setting progress triggers a redraw, and onDraw renders the ring and arc from those stored
 * values.
 */
package com.ab.autoresizer.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.ab.autoresizer.R

class CircleProgressBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val backgroundPaint: Paint = Paint().apply {
        color = Color.LTGRAY
        style = Paint.Style.STROKE
        strokeWidth = 5f
        isAntiAlias = true
    }

    private val progressPaint: Paint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.colorPrimary)
        style = Paint.Style.STROKE
        strokeWidth = 10f
        isAntiAlias = true
    }

    private var centerX: Float = 0f
    private var centerY: Float = 0f
    private var radius: Float = 0f
    private val oval: RectF = RectF()

    private val backgroundWidth = 5f
    private val progressWidth = 10f

    /**
     * The fraction of the circle to fill: 0.25 sweeps 90 degrees and 1 sweeps the full ring.
     */
    var progress: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        centerX = w / 2f
        centerY = h / 2f
        // The radius comes from the width, inset by the progress stroke width so the thick arc
        // stays inside the view; a 200 by 200 view gives centre 100, radius 90 and arc bounds 10
        // to 190.
        radius = centerX - progressWidth

        oval.apply {
            left = centerX - radius
            top = centerY - radius
            right = centerX + radius
            bottom = centerY + radius
        }

        super.onSizeChanged(w, h, oldw, oldh)
    }

    /**
     * The arc starts at 270 degrees, which is the top of the circle, and sweeps clockwise.
     */
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // Draw background circle
        canvas?.drawCircle(centerX, centerY, radius, backgroundPaint)

        // Draw progress arc
        canvas?.drawArc(oval, 270f, 360 * progress, false, progressPaint)
    }
}
