package com.beltavex.app.core

/**
 * For each stream position, the screen state given by the next on/off transition at or
 * after it; positions with no later transition stay ROW_NONE.
 */
private const val ROW_NONE: Byte = 0
private const val ROW_ON: Byte = 1
private const val ROW_OFF: Byte = 2

internal fun nextRows(stream: List<Ev>): ByteArray {
    val rows = ByteArray(stream.size + 1) // [size] = ROW_NONE sentinel: no transition at the end
    // Walks backwards so rows[i + 1] is already filled; a non-transition, or a KEYGUARD_HIDDEN,
    // takes the state of the nearest transition after it.
    for (i in stream.size - 1 downTo 0) {
        rows[i] = when (stream[i].type) {
            UsageEvent.SCREEN_NON_INTERACTIVE -> ROW_OFF
            UsageEvent.DEVICE_SHUTDOWN -> ROW_OFF
            UsageEvent.DEVICE_STARTUP -> ROW_ON
            UsageEvent.SCREEN_INTERACTIVE -> ROW_ON
            UsageEvent.KEYGUARD_SHOWN -> ROW_OFF
            else -> rows[i + 1] // KeyguardHidden and non-transitions: carry the forward answer.
        }
    }
    return rows
}
