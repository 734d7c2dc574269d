/*
 * Bundles one package's clock reading, schedule and timer states, pause settings and usage counts
 * into a single immutable value.
 */
package com.beltavex.app.core

data class EnforceInput(
    val pkg: String,
    val nowElapsed: Long,
    val neverPause: Boolean,
    val alwaysAllowed: Boolean,
    val freshOpen: Boolean,
    val bedtime: BedtimeState?,
    val focus: FocusState?,
    val appTimer: TimerState?,
    val categoryTimer: TimerState?,
    val isSocial: Boolean,
    val socialLimit: TimerState?,
    val pauseOn: Boolean,
    val pauseSeconds: Int,
    val hasPass: Boolean,
    val opensToday: Int,
    val continuousSocialS: Long,
    val breakMin: Int,
    val pro: (Feature) -> Boolean,
)
