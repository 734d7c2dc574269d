/*
 * Holds one day's startMs to endMs window, second totals, nullable values such as unlocks, the q
 * value, a string-keyed AppDay map and a HourSlot list.
 */
package com.beltavex.app.core

data class DayResult(
    val day: Long,
    val startMs: Long,
    val endMs: Long,
    val screenS: Long,
    val screenOnS: Long?,
    val socialS: Long,
    val unlocks: Int?,
    val firstMin: Int?,
    val nightS: Long,
    val nightNextS: Long,
    val nightBedtime: Boolean,
    val longestFreeS: Long?,
    val q: Int,
    val apps: Map<String, AppDay>,
    val hours: List<HourSlot>
)
