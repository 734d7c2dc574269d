/*
 * Pairs a screen-time total as a Long with an unlock count.
 */
package com.beltavex.app.core

data class HourSlot(val screenS: Long, val unlocks: Int)
