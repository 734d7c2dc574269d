/*
 * Immutable bedtime snapshot: a set of apps, two time limits and an unlock flag.
 */
package com.beltavex.app.core

data class BedtimeState(
    val apps: Set<String>,
    val unlockUntilElapsed: Long,
    val untilWall: Long,           // wall-ms
    val unlockAllowed: Boolean,
)
