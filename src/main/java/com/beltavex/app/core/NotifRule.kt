package com.beltavex.app.core

/**
 * Notification-counting policy — pure. A notification counts only when ALL hold:
 *  - it is new, or it does not carry the only-alert-once flag (an update of
 *    an existing notification with that flag is not a new alert);
 *  - it is not a group summary, not ongoing, and not from the app itself;
 *  - at least [FLOOR_MS] passed since the last counted one.
 */
object NotifRule {
    const val FLAG_ONLY_ALERT_ONCE = 0x8 // Notification.FLAG_ONLY_ALERT_ONCE
    const val FLAG_GROUP_SUMMARY = 0x200 // Notification.FLAG_GROUP_SUMMARY
    const val FLOOR_MS: Long = 10_000
    const val GAP_MS: Long = 10 * 60_000
    /** Re-log threshold: six days. */
    const val RELOG_MS: Long = 6L * 24 * 3600_000

    val OWN_PACKAGES = setOf("com.beltavex.app", "com.beltavex.app.full")

    fun counts(
        key: String,
        isNew: Boolean,
        flags: Int,
        isOngoing: Boolean,
        pkg: String,
        nowElapsed: Long,
        lastCountedElapsed: Long?,
    ): Boolean {
        if (key.isEmpty() || pkg.isEmpty()) return false
        if (isOngoing) return false
        if (flags and FLAG_GROUP_SUMMARY != 0) return false
        if (pkg in OWN_PACKAGES) return false
        // An update carrying only-alert-once is not counted; a new post counts whether or not it
        // has the flag.
        if (!isNew && flags and FLAG_ONLY_ALERT_ONCE != 0) return false
        // Example: last counted at 5_000 and now at 14_000 gives a gap of 9_000, which is below
        // FLOOR_MS, so this one is not counted.
        return lastCountedElapsed == null || nowElapsed - lastCountedElapsed >= FLOOR_MS
    }

    enum class DayAction { SET_ZERO, PARTIAL, NONE }

    /** Interval coverage classification. */
    enum class Coverage { NONE, PARTIAL, FULL }

    fun coverage(
        startOn: Boolean,
        changes: List<Pair<Long, Boolean>>,
        fromMs: Long,
        toMs: Long,
    ): Coverage {
        if (toMs <= fromMs) return Coverage.NONE
        var state = startOn
        var mark = fromMs
        var coveredMs = 0L
        var gap = false
        fun close(t: Long) {
            val span = t - mark
            if (span <= 0) return
            // Only an off stretch longer than GAP_MS is a gap, so exactly ten minutes off does not
            // count as one.
            if (state) coveredMs += span else if (span > GAP_MS) gap = true
        }
        for ((t, on) in changes) {
            // Changes are taken in list order. A change that repeats the current state is skipped.
            // A change outside [fromMs, toMs) is also skipped.
            if (t < fromMs || t >= toMs || on == state) continue
            close(t); state = on; mark = t
        }
        close(toMs)
        return when {
            // Any covered time with no long gap gives FULL, even if short off stretches remain.
            coveredMs == 0L -> Coverage.NONE
            gap -> Coverage.PARTIAL
            else -> Coverage.FULL
        }
    }

    /**
     * PARTIAL when some time was covered but an uncovered stretch was longer
     * than [GAP_MS]; SET_ZERO when the day so far was covered throughout, the
     * user is connected and the listener was on since the day start; NONE
     * otherwise.
     */
    fun dayAction(
        onSinceMs: Long?,
        rows: List<Pair<Long, Boolean>>,
        dayStart: Long,
        dayEnd: Long,
        nowMs: Long,
        enabledNow: Boolean,
        connectedNow: Boolean,
    ): DayAction {
        if (onSinceMs == null) return DayAction.NONE
        // A day still in progress is judged only up to now.
        val end = dayEnd.coerceAtMost(nowMs)
        if (end <= dayStart) return DayAction.NONE
        // Only the first row counts as the state before the day.
        val before = rows.firstOrNull()?.takeIf { it.first < dayStart }
        val inDay = rows.filter { it.first >= dayStart && it.first < end }
        // State at day start: off if the listener came on during the day, else
        // the row before the day, else the opposite of the first change in it.
        val initial = when {
            onSinceMs >= dayStart -> false
            before != null -> before.second
            else -> inDay.firstOrNull()?.second?.not() ?: enabledNow
        }

        return when (coverage(initial, inDay, dayStart, end)) {
            Coverage.FULL ->
                if (connectedNow && onSinceMs <= dayStart) DayAction.SET_ZERO else DayAction.NONE
            Coverage.PARTIAL -> DayAction.PARTIAL
            Coverage.NONE -> DayAction.NONE
        }
    }

    /**
     * True when connected and the newest row is missing or older than
     * [RELOG_MS].
     */
    fun relog(connected: Boolean, newestRowMs: Long?, nowMs: Long): Boolean =
        connected && (newestRowMs == null || nowMs - newestRowMs > RELOG_MS)
}
