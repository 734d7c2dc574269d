package com.beltavex.app.core

/** Focus state: end times, blocked apps and remaining breaks. */
data class FocusState(
    val endsElapsed: Long,
    val untilWall: Long,
    val apps: Set<String>,
    val breakUntilElapsed: Long,
    val breaksLeft: Int,
)
