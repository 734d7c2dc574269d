/*
 * Pairs expired integers with DayRow lists, one list per batch.
 */
package com.beltavex.app.core

data class SyncPlan(
    val expired: List<Int>,
    val batches: List<List<DayRow>>,
)
