/*
 * A plain value pairing an fgS duration with an opens count.
 */
package com.beltavex.app.core

data class AppDay(val fgS: Long, val opens: Int)
