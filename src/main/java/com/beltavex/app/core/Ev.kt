package com.beltavex.app.core

/** A usage event: time, event type, package and class. */
data class Ev(
    val t: Long,
    val type: Int,
    val pkg: String = "",
    val cls: String = "",
)
