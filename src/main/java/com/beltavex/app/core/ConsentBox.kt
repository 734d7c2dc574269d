package com.beltavex.app.core

/**
 * One app listed on the consent sheet.
 */
data class ConsentBox(
    val pkg: String,
    /** Whether its box is ticked. */
    val ticked: Boolean,
    /** Whether it is a suggested app rather than a tracked one. */
    val suggested: Boolean,
)
