/*
 * Holds one day's figures for one device, where five of the fields may be null.
 */
package com.beltavex.app.core

data class RemoteDay(
    val device: String,
    val day: Int,
    val screenS: Int,
    val socialS: Int,
    val unlocks: Int?,
    val notifs: Int?,
    val nightS: Int,
    val longestFreeS: Int?,
    val focusDone: Int,
    val score: Int?,
    val scoreV: Int?,
    val q: Int,
)
