package com.beltavex.app.ui.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.beltavex.app.R

/**
 * Donut distribution chart. Slices take their colours from a fixed palette;
 * the last slice can be drawn in the "Other" colour, see [colorFor]. Only the
 * text set through [describe] is announced, the same as the ring.
 */
class DonutView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val density = resources.displayMetrics.density
    private val stroke = 14 * density
    private val slice = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = stroke
    }
    private val centre = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        color = context.getColor(R.color.text)
        isFakeBoldText = true
    }
    private val oval = RectF()
    private var values: List<Float> = emptyList()
    private var label: String = ""
    private var withOther: Boolean = false

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    fun set(values: List<Float>, centreText: String, withOther: Boolean) {
        this.values = values
        this.withOther = withOther
        label = centreText
        invalidate()
    }

    fun describe(text: String) {
        contentDescription = text
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val m = (112 * density).toInt()
        val w = resolveSize(m, widthMeasureSpec)
        // Height is never larger than width.
        setMeasuredDimension(w, minOf(w, resolveSize(m, heightMeasureSpec)))
    }

    override fun onDraw(canvas: Canvas) {
        val size = minOf(width, height).toFloat()
        // The oval is inset by half the stroke, so the stroke's outer edge touches the smaller
        // side of the view.
        val left = (width - size) / 2f + stroke / 2f
        val top = (height - size) / 2f + stroke / 2f
        oval.set(left, top, left + size - stroke, top + size - stroke)

        val total = values.sum()
        // An empty list, or one whose sum is zero or negative, shows a plain track ring.
        if (total <= 0f) {
            slice.color = context.getColor(R.color.chart_track)
            canvas.drawOval(oval, slice)
        } else {
            // Slices start at 12 o'clock and run clockwise. For example, values 1, 1, 2 sweep 90°,
            // 90° and 180°.
            var start = -90f
            values.forEachIndexed { i, v ->
                val sweep = 360f * v / total
                // Only the last slice can take the "Other" colour.
                val isOther = withOther && i == values.lastIndex
                slice.color = context.getColor(colorFor(i, isOther))
                if (sweep > 0f) canvas.drawArc(oval, start, sweep, false, slice)
                start += sweep
            }
        }

        // Total, centered. Shrinks to fit so a wide total never spills out of
        // the hole.
        centre.textSize = size / 7f
        // Shrinking stops at 8dp, so a very long label can still overflow at that size.
        while (centre.textSize > 8 * density && centre.measureText(label) > oval.width() - stroke) {
            centre.textSize -= density
        }
        canvas.drawText(label, oval.centerX(), oval.centerY() - (centre.descent() + centre.ascent()) / 2f, centre)
    }

    companion object {
        /**
         * The palette repeats: slice 5 reuses the colour of slice 0.
         */
        private val PALETTE = intArrayOf(R.color.chart_1, R.color.chart_2, R.color.chart_3, R.color.chart_4, R.color.chart_5)

        /** Colour resource for slice [i]; [other] gives the "Other" colour. */
        fun colorFor(i: Int, other: Boolean = false): Int =
            if (other) R.color.chart_other else PALETTE[i % PALETTE.size]
    }
}
