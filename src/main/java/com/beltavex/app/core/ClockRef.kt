package com.beltavex.app.core

import org.json.JSONObject

/**
 * A last-known (wall, elapsed, boot) triple, for wall-clock jump detection. Within a boot,
 * steady real time advances `wall` and `elapsed` by the same amount, so their difference is
 * a constant; a sudden change in that difference is a clock jump.
 */
data class ClockRef(val wall: Long, val elapsed: Long, val boot: Int) {

    /** Wall-elapsed drift in this boot, or null when [boot] differs (a new boot resets the
     *  monotonic clock, so a cross-boot reference is not a valid comparison baseline). */
    fun driftMs(wall: Long, elapsed: Long, boot: Int): Long? =
        if (boot != this.boot) null else wall - elapsed - (this.wall - this.elapsed)

    /** True when the wall clock stepped more than [JUMP_SLACK_MS] from the monotonic clock since
     *  this reference, within the same boot. */
    fun jumped(wall: Long, elapsed: Long, boot: Int): Boolean {
        // A different boot gives no baseline, so no jump is reported.
        val drift = driftMs(wall, elapsed, boot) ?: return false
        // Jumps are caught in both directions. A drift of exactly five minutes is not a jump.
        return drift > JUMP_SLACK_MS || drift < -JUMP_SLACK_MS
    }

    /**
     * Every field is numeric, so a plain template produces valid JSON without escaping.
     */
    fun toJson(): String = """{"wall":$wall,"elapsed":$elapsed,"boot":$boot}"""

    companion object {
        /** Drift tolerated before a jump is reported: 5 minutes. */
        private const val JUMP_SLACK_MS = 5L * 60L * 1000L

        fun parse(text: String?): ClockRef? {
            if (text.isNullOrEmpty()) return null
            return try {
                val o = JSONObject(text)
                // A missing or non-numeric field returns null from parse through the elvis
                // returns.
                ClockRef(
                    (o.opt("wall") as? Number)?.toLong() ?: return null,
                    (o.opt("elapsed") as? Number)?.toLong() ?: return null,
                    (o.opt("boot") as? Number)?.toInt() ?: return null,
                )
            } catch (_: Exception) {
                // Malformed JSON yields null instead of throwing to the caller.
                null
            }
        }
    }
}
