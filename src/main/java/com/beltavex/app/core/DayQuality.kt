package com.beltavex.app.core

/** Flag bits describing the data quality of a day. */
object DayQuality {
    /**
     * These are distinct powers of two, so flags combine in one Int without overlap.
     */
    const val PARTIAL = 1
    const val APPROX = 2
    const val NO_SCREEN = 4
    const val TZ_CHANGE = 8
    /**
     * The values are listed out of numeric order, and only the values matter.
     */
    const val NOTIF_PARTIAL = 64
    const val RESTORED = 32
    const val LEGACY = 16
}
