/*
 * Bundles a list of ConsentBox entries with a set of ackTracked strings.
 */
package com.beltavex.app.core

data class ConsentChoices(
    val boxes: List<ConsentBox>,
    val ackTracked: Set<String>,
)
