package com.beltavex.app.core

/**
 * Pure formatters: tolerant parsing of typed "h:mm" input, plus the fixed
 * min/h/h:mm duration form. Clock formatting follows the given time system
 * (12-hour or 24-hour).
 */
object Formats {
    fun duration(seconds: Long): String {
        // Partial minutes truncate and negatives clamp to zero: 59 s gives "0 min", 3900 s gives
        // "1h 05m".
        val m = if (seconds <= 0) 0L else seconds / 60
        val h = m / 60; val mm = m % 60
        return when {
            h > 0 && mm > 0 -> "${h}h ${pad2(mm)}m"
            h > 0 -> "${h}h"
            else -> "$mm min"
        }
    }

    fun durationMs(ms: Long) = duration(ms / 1000)

    /** Minute-of-day 0..1439 -> "6:30 AM" or "18:30" per the time system. */
    fun clock(minuteOfDay: Int, is24Hour: Boolean): String {
        // floorMod wraps out-of-range input, so -30 renders as 23:30.
        val m = Math.floorMod(minuteOfDay, 1440)
        val h = m / 60; val mm = m % 60
        return if (is24Hour) "${pad2(h.toLong())}:${pad2(mm.toLong())}"
        else "${hour12(h)}:${pad2(mm.toLong())} ${ampm(h)}"
    }

    /** In 12-hour form, drops ":00" on the hour ("5 AM"). */
    fun clockShort(minuteOfDay: Int, is24Hour: Boolean): String {
        val m = Math.floorMod(minuteOfDay, 1440)
        return if (!is24Hour && m % 60 == 0) {
            val h = m / 60
            "${hour12(h)} ${ampm(h)}"
        } else clock(m, is24Hour)
    }

    /** Hour-of-day 0..23 -> "5 AM" or "17:00". */
    fun hour(hour: Int, is24Hour: Boolean) = clockShort(Math.floorMod(hour, 24) * 60, is24Hour)

    /** Tolerant "h:mm" parsing for the typed time inputs; null on bad input. */
    fun parseMinutes(text: String): Int? {
        val parts = text.split(':')
        // Hour may be one or two digits and minutes exactly two, so "7:5" and "123:00" fail.
        if (parts.size != 2 || parts[0].length !in 1..2 || parts[1].length != 2) return null
        // Only ASCII digits pass, so toInt below cannot throw and signs such as "+" are refused.
        if (parts.any { s -> s.any { it !in '0'..'9' } }) return null
        val h = parts[0].toInt(); val m = parts[1].toInt()
        return if (h in 0..23 && m in 0..59) h * 60 + m else null
    }

    /**
     * Hours 0 and 12 both print as 12.
     */
    private fun hour12(h: Int) = ((h % 12).let { if (it == 0) 12 else it })
    private fun ampm(h: Int) = if (h < 12) "AM" else "PM"
    private fun pad2(v: Long) = if (v < 10) "0$v" else "$v"
}
