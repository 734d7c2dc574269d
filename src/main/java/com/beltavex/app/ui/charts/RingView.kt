/*
 * Draws a circular progress ring with a centred label. `set` stores a clamped fraction and the
 * text, then redraws. `onDraw` paints a full grey track, then an arc clockwise from the top for
 * the fraction, capped at one turn. Last, it shrinks the label until it fits inside the ring.
 */
package com.beltavex.app.ui.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.beltavex.app.R

/**
 * Circular progress ring. A fraction above 1 fills the ring in the "over"
 * colour instead of the main one.
 */
class RingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val density = resources.displayMetrics.density
    private val stroke = 8 * density
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = stroke
        color = context.getColor(R.color.chart_track)
    }
    private val arc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = stroke
        strokeCap = Paint.Cap.ROUND
    }
    private val centre = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        color = context.getColor(R.color.text)
        isFakeBoldText = true
    }
    private val oval = RectF()
    private var fraction: Float = 0f
    private var label: String = ""

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    fun set(fraction: Float, centreText: String) {
        // NaN and negative values become 0, so the sweep is never negative. Values above 1 are
        // kept so `onDraw` can choose the over colour.
        this.fraction = if (fraction.isNaN()) 0f else fraction.coerceAtLeast(0f)
        label = centreText
        invalidate()
    }

    /**
     * Plain content description, no live region.
     */
    fun describe(text: String) {
        contentDescription = text
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val m = (88 * density).toInt()
        val w = resolveSize(m, widthMeasureSpec)
        val h = resolveSize(m, heightMeasureSpec)
        // Height is capped at the width, so the view is never taller than it is wide.
        setMeasuredDimension(w, minOf(w, h))
    }

    override fun onDraw(canvas: Canvas) {
        val size = minOf(width, height).toFloat()
        // The oval is inset by a full stroke on each side. For an 88dp square with an 8dp stroke,
        // that gives a 72dp oval.
        val left = (width - size) / 2f + stroke
        val top = (height - size) / 2f + stroke
        oval.set(left, top, left + size - 2 * stroke, top + size - 2 * stroke)
        canvas.drawOval(oval, track)
        val over = fraction > 1f
        arc.color = context.getColor(if (over) R.color.chart_over else R.color.chart_main)
        // A fraction of 0.25 sweeps 90° from the top. A fraction of 1.4 fills all 360° in the over
        // colour.
        val sweep = 360f * fraction.coerceAtMost(1f)
        if (sweep > 0f) canvas.drawArc(oval, -90f, sweep, false, arc)

        // Size the label to fit inside the ring, stepping down 1dp at a time
        // until it fits (no StaticLayout needed for a single short string).
        val maxWidth = oval.width() - stroke
        centre.textSize = size / 6.5f
        // The 8dp floor ends the loop, so a very long label can still be wider than the space.
        while (centre.textSize > 8 * density && centre.measureText(label) > maxWidth) {
            centre.textSize -= density
        }
        // Shifting by half of ascent plus descent centres the glyphs vertically on the oval.
        val baseline = oval.centerY() - (centre.descent() + centre.ascent()) / 2f
        canvas.drawText(label, oval.centerX(), baseline, centre)
    }
}
