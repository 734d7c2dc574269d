/*
 * Holds tz, scope and three version numbers as one comparable value.
 */
package com.beltavex.app.core

data class SyncEnvelope(
    val tz: String,
    val configVersion: Int,
    val appVersion: Int,
    val consentVersion: Int,
    val scope: String,
)
