/*
 * Holds a start and end time in milliseconds plus a bedtime flag; nothing here checks that the
 * start comes before the end.
 */
package com.beltavex.app.core

data class NightWindow(
    val startMs: Long,
    val endMs: Long,
    val bedtime: Boolean,
)
