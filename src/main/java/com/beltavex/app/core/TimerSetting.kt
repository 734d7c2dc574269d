package com.beltavex.app.core

/** One per-app timer setting row. */
data class TimerSetting(
    val kind: String,
    val target: String,
    val limitMin: Int,
    val days: Int,
    val snoozesPerDay: Int,
    val enabled: Boolean,
    val createdMs: Long,
)
