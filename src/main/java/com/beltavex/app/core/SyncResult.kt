package com.beltavex.app.core

/** The parsed reply of a 200 sync response. */
data class SyncResult(
    /** per-day acks of the days that were sent. */
    val acks: List<Ack>,
    val rejections: List<Rejection>,
    /** a valid entitlement; null when absent or malformed. */
    val entitlement: Entitlement?,
    /** true when no valid entitlement was parsed. */
    val badEntitlement: Boolean,
    /** unix ms. */
    val serverTime: Long?,
    val configVersion: Int?,
    val retentionDays: Int?,
)
