package com.beltavex.app

/** One subscription plan. */
data class Plan(
    val id: String,
    val label: String,
    val price: String,
    val note: String,
    val best: Boolean,
)
