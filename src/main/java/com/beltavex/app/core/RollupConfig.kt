/*
 * Bundles rollup settings; nightWindows maps a Long to a NightWindow, and only openGapS has a
 * default.
 */
package com.beltavex.app.core

data class RollupConfig(
    val excluded: Set<String>,
    val social: Set<String>,
    val nightWindows: (Long) -> NightWindow,
    val openGapS: Int = UsageRollup.DEFAULT_OPEN_GAP_S,
    val sdkInt: Int,
    /** Now, in epoch ms. */
    val nowMs: Long,
)
