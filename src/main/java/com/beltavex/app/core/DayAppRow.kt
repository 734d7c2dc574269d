/*
 * Carries a package string with three integer counters: fgS, opens and notifs.
 */
package com.beltavex.app.core

data class DayAppRow(val pkg: String, val fgS: Int, val opens: Int, val notifs: Int)
