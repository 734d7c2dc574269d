package com.beltavex.app.ui.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityEvent
import com.beltavex.app.R

/**
 * Bar chart with optional dashed average line and a horizontal goal line.
 * Same approach as the ring: label as plain content description.
 */
class BarChartView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val density = resources.displayMetrics.density
    private val bar = Paint(Paint.ANTI_ALIAS_FLAG)
    private val goalPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f * density
        color = context.getColor(R.color.chart_goal)
    }
    private val avgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f * density
        color = context.getColor(R.color.chart_avg)
        pathEffect = DashPathEffect(floatArrayOf(3 * density, 4 * density), 0f)
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        // The system font scale is capped at 1.3, so large-text settings can enlarge the labels
        // without letting them outgrow the reserved label strip.
        textSize = 11 * density * resources.configuration.fontScale.coerceAtMost(1.3f)
        color = context.getColor(R.color.muted)
    }
    private val rect = RectF()
    private var values: List<Float> = emptyList()
    private var labels: List<String?> = emptyList()
    private var goal: Float? = null
    private var average: List<Float>? = null

    private var faded: Set<Int> = emptySet()
    private val path = android.graphics.Path()

    var onSelect: ((Int) -> Unit)? = null
        set(value) {
            field = value
            // The chart only becomes clickable and focusable while a selection handler is set.
            // Touch, keys and accessibility actions all check for this handler.
            isClickable = value != null
            isFocusable = value != null
        }

    private var touchClick = false

    fun set(
        values: List<Float>,
        labels: List<String?>,
        goal: Float? = null,
        average: List<Float>? = null,
        faded: Set<Int> = emptySet(),
    ) {
        this.values = values
        this.labels = labels
        this.goal = goal
        this.average = average
        this.faded = faded
        // A selection past the end of the new values is cleared. A selection that is still in
        // range is kept, even if the data behind it changed.
        if (selected >= values.size) selected = -1
        updateState()
        invalidate()
    }

    // Marker drawn above the selected bar.
    private val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = context.getColor(R.color.text)
    }
    private val marker = android.graphics.Path()
    private var selected = -1

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        // Not a target until a selection handler turns us on.
        isClickable = false
        isFocusable = false
    }

    /**
     * Selects the bar at [index] without notifying [onSelect].
     */
    fun select(index: Int) {
        selected = index
        updateState()
        invalidate()
    }

    private fun choose(index: Int) {
        if (values.isEmpty()) return
        // The index is clamped, so any out-of-range index lands on the first or last bar. An empty
        // chart returns early instead.
        val i = index.coerceIn(0, values.size - 1)
        select(i)
        onSelect?.invoke(i)
        // From API 30 the state description announces the change; below it,
        // post a selection event instead.
        if (Build.VERSION.SDK_INT < 30) {
            sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
        }
    }

    private fun move(step: Int) {
        val n = values.size
        if (n == 0 || onSelect == null) return
        // Stepping wraps at both ends. From "nothing selected", moving forward
        // lands on the first bar and backward on the last, rather than
        // silently doing nothing.
        val next = when {
            // Kotlin's % keeps the sign of the dividend, so n is added back before the second %.
            // For example, with n = 5, selected 0 and step -1: (-1 % 5 + 5) % 5 = 4.
            selected < 0 -> if (step >= 0) 0 else n - 1
            else -> ((selected + step) % n + n) % n
        }
        choose(next)
    }

    private fun selectedLabel(): String? =
        if (selected in values.indices) barLabel?.invoke(selected) else null

    // API 30+. Lets the chart keep its own content description and announce
    // the selection as state.
    private fun updateState() {
        if (Build.VERSION.SDK_INT >= 30) {
            stateDescription = selectedLabel()
        }
    }

    /**
     * Spoken text for the bar at the given index.
     */
    var barLabel: ((Int) -> String)? = null

    fun describe(text: String) {
        contentDescription = text
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            resolveSize((300 * density).toInt(), widthMeasureSpec),
            resolveSize((168 * density).toInt(), heightMeasureSpec),
        )
    }

    /**
     * Text height plus 8dp is reserved below the bars whenever at least one label is non-null.
     */
    private fun labelSpace() = if (labels.any { it != null }) labelPaint.textSize + 8 * density else 0f

    override fun onDraw(canvas: Canvas) {
        val n = values.size
        if (n == 0) return
        val pad = 8 * density
        val bottom = height - labelSpace()
        val chartH = (bottom - pad).coerceAtLeast(1f)
        // The scale includes the goal and the average, so those lines stay inside the chart. The
        // floor of 1 avoids dividing by zero. The extra 10% leaves headroom for the marker. For
        // example, with a bar max of 40 and a goal of 60, max is 66.
        val max = listOf(values.maxOrNull() ?: 0f, goal ?: 0f, average?.maxOrNull() ?: 0f).max()
            .coerceAtLeast(1f) * 1.1f
        val slot = width.toFloat() / n
        // The gap between bars is a quarter of the slot, never more than 8dp.
        val gap = (slot * 0.25f).coerceAtMost(pad)
        // Corner radius of 2dp, capped by half the bar width. RTL: bars and
        // labels are drawn on a mirrored x, so indices stay chronological
        // either way.
        val radius = (2 * density).coerceAtMost((slot - gap) / 2f)
        for (i in 0 until n) {
            // Negative values are drawn as zero-height bars.
            val h = chartH * values[i].coerceAtLeast(0f) / max
            val left = slotLeft(i, slot)
            val cx = left + slot / 2f
            rect.set(left + gap / 2f, bottom - h, left + slot - gap / 2f, bottom)
            bar.color = context.getColor(if (i == selected) R.color.chart_selected else R.color.chart_bar)
            // Faded bars are drawn at alpha 110, except the selected bar, which always stays
            // opaque.
            bar.alpha = if (i in faded && i != selected) 110 else 255
            if (h > 0f) canvas.drawRoundRect(rect, radius, radius, bar)
            // The marker is as wide as the bar, capped at 8dp.
            if (i == selected) drawMarker(canvas, cx, bottom - h, (slot - gap).coerceAtMost(pad))
            labels.getOrNull(i)?.let { canvas.drawText(it, cx, height - 4 * density, labelPaint) }
        }
        average?.let { avg ->
            path.reset()
            // The average line is drawn only for indices present in both lists. Each slot gets a
            // flat segment, joined to the next by a vertical step. In RTL each segment runs from
            // its right edge to its left, so the step stays on the shared edge.
            val nSteps = minOf(n, avg.size)
            val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
            for (i in 0 until nSteps) {
                val y = bottom - chartH * avg[i].coerceAtLeast(0f) / max
                val left = slotLeft(i, slot)
                val from = if (rtl) left + slot else left
                if (i == 0) path.moveTo(from, y) else path.lineTo(from, y)
                path.lineTo(if (rtl) left else left + slot, y)
            }
            canvas.drawPath(path, avgPaint)
        }
        // A goal of zero or less draws no line.
        goal?.takeIf { it > 0 }?.let { g ->
            val y = bottom - chartH * g / max
            canvas.drawLine(0f, y, width.toFloat(), y, goalPaint)
        }
    }

    /** Downward triangle above the selected bar. */
    private fun drawMarker(canvas: Canvas, cx: Float, barTop: Float, w: Float) {
        val y = barTop - 2 * density
        val hw = w / 2f
        marker.reset()
        marker.moveTo(cx - hw, y - 5 * density)
        marker.lineTo(cx + hw, y - 5 * density)
        marker.lineTo(cx, y)
        marker.close()
        canvas.drawPath(marker, markerPaint)
    }

    /** Slot origin for chronological index [i], mirrored in RTL. */
    private fun slotLeft(i: Int, slot: Float): Float =
        if (layoutDirection == LAYOUT_DIRECTION_RTL) width - (i + 1) * slot else i * slot

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (values.isEmpty()) return super.onTouchEvent(event)
        return when (event.action) {
            MotionEvent.ACTION_UP -> {
                val slot = width.toFloat() / values.size
                // x is mapped to a slot. Touches on or beyond the edges clamp to the end bars.
                var index = (event.x / slot).toInt().coerceIn(0, values.size - 1)
                // In RTL, the index is mirrored the same way as slotLeft, so a tap hits the bar
                // drawn under the finger.
                if (layoutDirection == LAYOUT_DIRECTION_RTL) index = values.size - 1 - index
                // Without a handler, a tap still highlights the bar, but no one is notified.
                if (onSelect != null) choose(index) else select(index)
                // This flag tells performClick the click came from touch, so it does not also
                // advance the selection. The finally block resets it even if a listener throws.
                touchClick = true
                try { performClick() } finally { touchClick = false }
                true
            }
            // ACTION_DOWN is consumed so that the matching ACTION_UP is delivered to this view.
            MotionEvent.ACTION_DOWN -> true
            else -> super.onTouchEvent(event)
        }
    }

    override fun performClick(): Boolean {
        // Activations that did not come from a touch, Switch Access for one,
        // advance the selection instead, so the chart is usable at all.
        val handled = super.performClick()
        if (!touchClick && onSelect != null && values.isNotEmpty()) {
            move(1)
            return true
        }
        return handled
    }

    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent): Boolean {
        if (onSelect == null || values.isEmpty()) return super.onKeyDown(keyCode, event)
        // Arrows are physical here: left moves to the bar visually on the
        // left, whatever the writing direction is.
        val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
        return when (keyCode) {
            // In RTL, index order runs right to left, so the physical left arrow moves to the next
            // index.
            android.view.KeyEvent.KEYCODE_DPAD_LEFT -> { move(if (rtl) 1 else -1); true }
            android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> { move(if (rtl) -1 else 1); true }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onInitializeAccessibilityNodeInfo(info: android.view.accessibility.AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        // Step actions are only offered while there is a handler and at least one bar.
        if (onSelect == null || values.isEmpty()) return
        // Custom actions to step through the bars.
        info.addAction(
            android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction(
                R.id.chart_next_bar, context.getString(R.string.chart_next_bar)))
        info.addAction(
            android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction(
                R.id.chart_previous_bar, context.getString(R.string.chart_previous_bar)))
        // Below API 30 there is no state description, so append the selected
        // value to the node's description.
        if (Build.VERSION.SDK_INT < 30) {
            val label = selectedLabel()
            if (label != null) {
                // Without a content description, the node announces the label alone.
                info.contentDescription = listOfNotNull(contentDescription, label).joinToString(". ")
            }
        }
    }

    override fun performAccessibilityAction(action: Int, arguments: android.os.Bundle?): Boolean {
        if (onSelect == null || values.isEmpty()) return super.performAccessibilityAction(action, arguments)
        return when (action) {
            R.id.chart_next_bar -> { move(1); true }
            R.id.chart_previous_bar -> { move(-1); true }
            else -> super.performAccessibilityAction(action, arguments)
        }
    }
}
