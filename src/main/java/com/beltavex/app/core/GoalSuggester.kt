package com.beltavex.app.core

/**
 * Goal suggestion + gentle report advice, from the already-mined daily rows.
 * Pure, synchronous, no Android APIs. A day with any [FLAGGED] quality bit
 * set is excluded from baselines.
 */
object GoalSuggester {
    // Bounds on suggested goals.
    const val MIN_SCREEN_S = 3600L   // 1 h
    const val MAX_SCREEN_S = 28800L  // 8 h
    const val DEFAULT_SCREEN_S = 10800L // 3 h
    const val DEFAULT_SOCIAL_S = 3600L  // 1 h
    const val MIN_UNLOCKS = 20
    const val MAX_UNLOCKS = 300
    const val DEFAULT_UNLOCKS = 80   // no-baseline fallback
    /** Minimum baseline days before a baseline is reported. */
    const val MIN_DAYS = 3
    /** Quality bits that make a row unreliable for baselines. */
    const val FLAGGED = 0x13

    data class Goals(val screenS: Long, val unlocks: Int, val socialS: Long)

    /**
     * Shared baseline selector: complete days, excluding any row with a
     * [FLAGGED] bit set, newest 7.
     */
    fun baselineDays(days: List<DayStats>): List<DayStats> =
        days.filter { it.complete && it.q and FLAGGED == 0 }
            .sortedByDescending { it.day }
            .take(7)

    /** Exact median: the mean of the two middles on an even count. Null for empty input. */
    fun median(values: List<Long>): Long? {
        if (values.isEmpty()) return null
        val s = values.sorted(); val n = s.size
        // Rounds toward negative infinity, so the medians of 3 and 4 is 3.
        return if (n % 2 == 1) s[n / 2] else Math.floorDiv(s[n / 2 - 1] + s[n / 2], 2L)
    }

    /** Baseline screen seconds, or null when fewer than MIN_DAYS clean days exist. */
    fun baselineScreenS(days: List<DayStats>): Long? =
        baselineDays(days).takeIf { it.size >= MIN_DAYS }?.let { median(it.map { d -> d.screenS }) }

    /** Baseline unlock count, or null when fewer than MIN_DAYS usable days exist. */
    fun baselineUnlocks(days: List<DayStats>): Int? =
        baselineDays(days).mapNotNull { d -> d.unlocks?.toLong() }
            .takeIf { it.size >= MIN_DAYS }?.let { median(it)?.toInt() }

    /**
     * Setup suggestions are 90% of baseline, rounded down to 15 min / 5 unlocks
     * and bounded; defaults apply when there is no baseline.
     */
    fun suggest(days: List<DayStats>, socialS: Long = DEFAULT_SOCIAL_S): Goals {
        val base = baselineScreenS(days)
        // A 12345 s baseline gives 11110 s, rounded down to 10800 s (3 h).
        val screen = if (base == null) DEFAULT_SCREEN_S else (base * 9 / 10)
            .let { (it - it % 900).coerceIn(MIN_SCREEN_S, MAX_SCREEN_S) }
        val u = baselineUnlocks(days)
        // A median of 47 gives 42, rounded down to 40.
        val unlocks = if (u == null) DEFAULT_UNLOCKS else (u * 9 / 10)
            .let { (it - it % 5).coerceIn(MIN_UNLOCKS, MAX_UNLOCKS) }
        return Goals(screen, unlocks, socialS)
    }

    /** Baseline averages for display, null when no usable days exist. */
    fun averages(days: List<DayStats>): Pair<Long, Int?>? {
        // No MIN_DAYS check applies here, so one clean day is enough for averages.
        val usable = baselineDays(days)
        if (usable.isEmpty()) return null
        val avgS = usable.sumOf { it.screenS } / usable.size
        val u = usable.mapNotNull { it.unlocks }
        return avgS to (if (u.isEmpty()) null else u.sum() / u.size)
    }

    /** Report advice: the first rule that applies wins. */
    fun reportSuggestion(
        days: List<DayStats>,
        goalScreenS: Long,
        busiestHour: Int?,
        bedtimeStartMin: Int?,
        is24Hour: Boolean = false,
    ): Suggestion {
        // Each day counts against its own stored goal, not against goalScreenS.
        val onTarget = days.count { it.screenS <= it.goalScreenS }
        // LOWER_GOAL: at least 5 days on target, and a goal that is not already at the floor.
        if (onTarget >= 5) {
            // A goal of 3600 floors to 2700, is clamped back to 3600, and so falls through to
            // later rules.
            val lower = floor15(goalScreenS - 900).coerceIn(MIN_SCREEN_S, MAX_SCREEN_S)
            if (lower < goalScreenS) {
                return Suggestion(Suggestion.Kind.LOWER_GOAL,
                    "You beat your goal $onTarget of ${days.size} days. Try ${Formats.duration(lower)}?", lower)
            }
        }
        // EASIER_GOAL: real average is more than 30% over the goal.
        if (days.isNotEmpty() && goalScreenS > 0) {
            // This averages every passed day, including days with quality flags set.
            val avg = days.sumOf { it.screenS } / days.size
            // This is avg > 1.3 x goal in integers; a 3600 s goal needs an average above 4680 s.
            if (avg * 10 > goalScreenS * 13) {
                // An average of 10000 s becomes 9100 s, then 9000 s after rounding down.
                // A goal already at the cap, or an average that rounds back to the goal, falls
                // through to later rules.
                val easier = floor15(avg - 900).coerceIn(MIN_SCREEN_S, MAX_SCREEN_S)
                if (easier > goalScreenS) {
                    return Suggestion(Suggestion.Kind.EASIER_GOAL,
                        "A ${Formats.duration(easier)} goal may be easier to keep.", easier)
                }
            }
        }
        // EARLIER_BEDTIME: late-night peak; the value is the earlier start when a bedtime is set.
        if (busiestHour != null && busiestHour >= 22) {
            return Suggestion(Suggestion.Kind.EARLIER_BEDTIME,
                "Your busiest hour was ${Formats.hour(busiestHour, is24Hour)}. " +
                    "Try starting Bedtime 30 minutes earlier.",
                bedtimeStartMin?.let { Math.floorMod(it - 30, 1440).toLong() })
        }
        return Suggestion(Suggestion.Kind.KEEP, "Keep going. Your goal is working.", goalScreenS)
    }

    /**
     * value holds goal seconds, or the new bedtime minute-of-day, or null when no bedtime is set.
     */
    data class Suggestion(val kind: Kind, val text: String, val value: Long?) {
        enum class Kind { LOWER_GOAL, EASIER_GOAL, EARLIER_BEDTIME, KEEP }
    }

    /** Hour with the most screen time summed over the given days; null when every hour is zero. */
    fun busiestHour(days: List<DayStats>): Int? {
        val hoursS = LongArray(24)
        var any = false
        days.forEach { d ->
            d.hourScreenS?.let { h ->
                for (i in 0 until minOf(24, h.size)) {
                    hoursS[i] += h[i]
                    if (h[i] > 0) any = true
                }
            }
        }
        if (!any) return null
        // A strict comparison keeps the earlier hour on ties.
        return (1 until 24).fold(0) { best, i -> if (hoursS[i] > hoursS[best]) i else best }
    }

    /** Rounds down to whole 15 minutes; 0 for non-positive input. */
    private fun floor15(s: Long): Long = if (s > 0) s - s % 900 else 0L
}
