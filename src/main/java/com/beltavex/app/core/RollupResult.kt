/*
 * Pairs the per-day results with a carry, which may be null.
 */
package com.beltavex.app.core

data class RollupResult(val days: List<DayResult>, val carry: Carry?)
