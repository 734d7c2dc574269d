package com.beltavex.app.core

/** The user's entitlement as received from the server. */
data class Entitlement(
    val pro: Boolean,
    val plan: String,
    val source: String,
    val status: String,
    val expiresAt: Long?,
    val willRenew: Boolean,
    val trialEndsAt: Long?,
    val checkedAt: Long,
)
