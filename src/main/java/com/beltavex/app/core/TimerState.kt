package com.beltavex.app.core

/**
 * A timer's persisted state: its limit, the time used so far and the pending snoozes.
 * Plain data with no platform dependency.
 */
data class TimerState(
    val kind: String,
    val target: String,
    val limitS: Long,
    val usedS: Long,
    val snoozesLeft: Int,
    val snoozeUntilElapsed: Long,
    val warned: Boolean,
)
