package com.beltavex.app.core

/** A peer device. */
data class OtherDevice(
    val id: String,
    val name: String,
    val client: String,
    val days: Int,
    val firstDay: Int?,
    val lastDay: Int?,
)
