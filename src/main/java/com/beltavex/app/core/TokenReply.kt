package com.beltavex.app.core

/**
 * The data half of a successful sign-in: credentials + remote config. No Android types.
 */
data class TokenReply(
    val token: String,
    val userId: String,
    val email: String,
    val deviceId: String,
    val deviceName: String,
    /** The entitlement block of the reply, or null. */
    val entitlement: Entitlement?,
    /** True when an `entitlement` block was present but malformed. */
    val badEntitlement: Boolean,
    val serverTime: Long,
    val configVersion: Int?,
    val retentionDays: Int?,
    val otherDevices: List<OtherDevice>,
)
