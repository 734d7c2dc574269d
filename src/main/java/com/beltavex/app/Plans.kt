package com.beltavex.app

/** The plan list plus the sales text. */
data class Plans(
    val sales: String,
    val plans: List<Plan>,
)
