package com.beltavex.app.ui

import android.os.Build
import android.view.View
import android.view.WindowInsets

/**
 * Keeps content clear of the system bars when the window draws behind them: the bars and
 * cutout pad [root], the navigation bar pads [bar], and the keyboard pads the [pages].
 */
object Insets {

    fun apply(root: View?, bar: View? = null, pages: List<View> = emptyList()) {
        root ?: return
        // Each view's own padding, which the insets add to.
        val base = (listOfNotNull(root, bar) + pages)
            .associateWith { intArrayOf(it.paddingLeft, it.paddingTop, it.paddingRight, it.paddingBottom) }
        fun View.pad(left: Int, top: Int, right: Int, bottom: Int) {
            val p = base.getValue(this)
            setPadding(p[0] + left, p[1] + top, p[2] + right, p[3] + bottom)
        }
        root.setOnApplyWindowInsetsListener { _, insets ->
            val s = bars(insets)
            val ime = if (Build.VERSION.SDK_INT >= 30) insets.getInsets(WindowInsets.Type.ime()).bottom else 0
            if (bar == null) {
                root.pad(s[0], s[1], s[2], maxOf(s[3], ime))
            } else {
                root.pad(s[0], s[1], s[2], 0)
                bar.pad(0, 0, 0, s[3])
                pages.forEach { it.pad(0, 0, 0, maxOf(0, ime - s[3] - bar.height)) }
            }
            insets
        }
        root.requestApplyInsets()
    }

    /** Left, top, right, bottom of the system bars and the display cutout. */
    @Suppress("DEPRECATION")
    private fun bars(insets: WindowInsets): IntArray = if (Build.VERSION.SDK_INT >= 30) {
        insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
            .let { intArrayOf(it.left, it.top, it.right, it.bottom) }
    } else {
        // Before 30 the keyboard is part of these.
        intArrayOf(insets.systemWindowInsetLeft, insets.systemWindowInsetTop,
            insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
    }
}
