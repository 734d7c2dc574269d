/*
 * Holds one package's figures for one device on one day.
 */
package com.beltavex.app.core

data class RemoteDayApp(
    val device: String,
    val day: Int,
    val pkg: String,
    val fgS: Int,
    val opens: Int,
    val notifs: Int,
)
