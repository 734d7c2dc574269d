package com.beltavex.app.ui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.beltavex.app.R

/**
 * The bottom bar with one tab per page. A tap reports the index; [select] only highlights.
 */
class TabBar(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    companion object {
        /** Tab names by index, as links and the saved "ui.tab" name them. */
        val NAMES = listOf("today", "week", "apps", "focus", "you")

        fun indexOf(name: String?): Int? = NAMES.indexOf(name).takeIf { it >= 0 }
    }

    private var onSelect: ((Int) -> Unit)? = null

    private val tabs = listOf(
        R.string.tab_today to R.drawable.ic_tab_today,
        R.string.tab_week to R.drawable.ic_tab_week,
        R.string.tab_apps to R.drawable.ic_tab_apps,
        R.string.tab_focus to R.drawable.ic_tab_focus,
        R.string.tab_you to R.drawable.ic_tab_you,
    ).mapIndexed { i, (label, icon) ->
        TextView(context).apply {
            setText(label)
            setCompoundDrawablesRelativeWithIntrinsicBounds(0, icon, 0, 0)
            compoundDrawablePadding = dp(2)
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            minHeight = dp(56)
            setPadding(0, dp(6), 0, dp(6))
            setOnClickListener { onSelect?.invoke(i) }
        }
    }

    init {
        orientation = HORIZONTAL
        setBackgroundColor(context.getColor(R.color.tab_bar))
        tabs.forEach { addView(it, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)) }
        select(-1)
    }

    fun setOnSelect(cb: (Int) -> Unit) {
        onSelect = cb
    }

    /** Highlights tab [index] without calling back. */
    fun select(index: Int) {
        tabs.forEachIndexed { i, tab ->
            val color = context.getColor(if (i == index) R.color.accent else R.color.tab_inactive)
            tab.setTextColor(color)
            tab.compoundDrawableTintList = ColorStateList.valueOf(color)
            tab.isSelected = i == index
        }
    }

    private fun dp(v: Int): Int = (v * resources.displayMetrics.density + 0.5f).toInt()
}
