package com.beltavex.app.core

/**
 * The weekly report. Pure and compute-on-read: it turns the days of a week plus the week before
 * into a [Report] of plain, factual findings (average screen time and its change, the best and
 * heaviest days, the top time sinks, unlocks and interruptions, the night/bedtime week, focus
 * sessions, days under goal, current streaks) and a short summary for a notification.
 *
 * Only **complete** days count, and days flagged with quality bit 0x10 are excluded.
 *
 * [build] returns null for a partial week — fewer than [MIN_DAYS] counted days.
 */
object WeeklyReport {

    /** The top time sinks, by total screen time over the week. */
    data class TopApp(val pkg: String, val totalS: Long, val perDayS: Long, val changePct: Int?)

    /** One week's findings. */
    data class Report(
        val dayCount: Int,
        val avgScreenS: Long,
        /** Week-over-week change in average screen time, or null with no prior week. */
        val screenChangePct: Int?,
        val avgScore: Int?,
        val bestDay: Long?,
        val heaviestDay: Long?,
        val topApps: List<TopApp>,
        val avgUnlocks: Int?,
        val unlocksChangePct: Int?,
        /** Average interruptions a day, from the days with a notification count and without quality bit 0x40. */
        val avgNotifs: Int?,
        val nightTotalS: Long,
        /** Nights the bedtime was kept vs evaluated, for the "bedtime kept" line. */
        val bedtimeKeptNights: Int,
        val bedtimeNights: Int,
        val focusTotalS: Long,
        val focusSessions: Int,
        val underGoalDays: Int,
        val streaks: Streaks.Current,
        /** Week-aggregated goal suggestion. */
        val suggestion: GoalSuggester.Suggestion,
    )

    /** Fewest counted days a week needs before the report is produced. */
    const val MIN_DAYS = 4

    /** Only genuine days count — complete, and without quality bit 0x10. */
    fun counted(days: List<DayStats>): List<DayStats> =
        days.filter { it.complete && it.q and DayQuality.LEGACY == 0 }

    /**
     * Build the [Report] for [days], compared against [prev] and the standing [goals], or null when
     * fewer than [MIN_DAYS] counted days make the week a partial one. [history] is the day list the
     * current streaks are computed from.
     */
    fun build(
        days: List<DayStats>,
        prev: List<DayStats>,
        goals: GoalSuggester.Goals,
        history: List<DayStats> = days + prev,
        /** The bedtime start in minutes of the day, or null. */
        bedtimeStartMin: Int? = null,
        /** Whether the suggested clock wording uses 24-hour time. */
        is24Hour: Boolean = false,
    ): Report? {
        // Only counted days, ordered by day; n below is the number of counted days, not calendar
        // days.
        val cur = counted(days).sortedBy { it.day }
        if (cur.size < MIN_DAYS) return null
        val prevCounted = counted(prev)
        val n = cur.size
        // Integer division truncates, e.g. 10,001 s over 4 days gives 2,500.
        val avgScreen = cur.sumOf { it.screenS } / n
        // The prior week needs no minimum; a single counted day is enough for a baseline.
        val prevAvg = if (prevCounted.isEmpty()) null else prevCounted.sumOf { it.screenS } / prevCounted.size
        val scoredCur = cur.filter { it.score != null }
        val avgScore = if (scoredCur.isEmpty()) null
        else Math.round(scoredCur.sumOf { it.score!! }.toDouble() / scoredCur.size).toInt()
        // On equal scores the later day wins, because the max is taken with day as the
        // tie-breaker.
        val bestDay = scoredCur.maxWithOrNull(compareBy<DayStats> { it.score!! }.thenBy { it.day })?.day
        // On equal screen time the later day wins.
        val heaviestDay = cur.maxWithOrNull(compareBy<DayStats> { it.screenS }.thenBy { it.day })?.day

        val apps = HashMap<String, Long>()
        for (d in cur) for ((p, s) in d.apps) apps[p] = (apps[p] ?: 0L) + s
        val prevApps = HashMap<String, Long>()
        for (d in prevCounted) for ((p, s) in d.apps) prevApps[p] = (prevApps[p] ?: 0L) + s
        // Apps with zero time are dropped, ties go to the alphabetically first package, and at
        // most three are kept.
        val topApps = apps.entries.filter { it.value > 0L }
            .sortedWith(compareByDescending<Map.Entry<String, Long>> { it.value }.thenBy { it.key })
            .take(3)
            .map { (pkg, total) ->
                val per = total / n
                val prevTotal = prevApps[pkg]
                // An app absent last week gets no change rather than an infinite rise.
                val prevPer = if (prevTotal == null || prevCounted.isEmpty()) null else prevTotal / prevCounted.size
                TopApp(pkg, total, per, changePct(per, prevPer))
            }

        // Days without an unlock count are skipped, so the average covers only days that have one;
        // halves round up.
        val unlocksCur = cur.mapNotNull { it.unlocks }
        val avgUnlocks = if (unlocksCur.isEmpty()) null
        else Math.round(unlocksCur.sum().toDouble() / unlocksCur.size).toInt()
        val unlocksPrev = prevCounted.mapNotNull { it.unlocks }
        val avgUnlocksPrev = if (unlocksPrev.isEmpty()) null
        else Math.round(unlocksPrev.sum().toDouble() / unlocksPrev.size).toInt()

        // The and binds tighter than ==, so this tests the 0x40 bit.
        val notifs = cur.filter { it.notifs != null && it.q and DayQuality.NOTIF_PARTIAL == 0 }
            .map { it.notifs!! }
        val avgNotifs = if (notifs.isEmpty()) null
        else Math.round(notifs.sum().toDouble() / notifs.size).toInt()

        // Streaks come from the raw history, which is not filtered to counted days.
        val streaks = Streaks.currentAll(history, null)
        // One aggregation feeding every weekly suggestion (screen goal, busy hour, bedtime + clock).
        val suggestion = GoalSuggester.reportSuggestion(cur, goals.screenS, GoalSuggester.busiestHour(cur),
            bedtimeStartMin, is24Hour)
        // The unlock change compares rounded averages, so small shifts can read as zero.
        return Report(
            dayCount = n,
            avgScreenS = avgScreen,
            screenChangePct = changePct(avgScreen, prevAvg),
            avgScore = avgScore,
            bestDay = bestDay,
            heaviestDay = heaviestDay,
            topApps = topApps,
            avgUnlocks = avgUnlocks,
            unlocksChangePct = changePct(avgUnlocks?.toLong(), avgUnlocksPrev?.toLong()),
            avgNotifs = avgNotifs,
            nightTotalS = cur.sumOf { it.nightS },
            bedtimeKeptNights = cur.count { it.bedtimeKept == 1 },
            bedtimeNights = cur.count { it.bedtimeKept != null },
            focusTotalS = cur.sumOf { it.focusS },
            focusSessions = cur.sumOf { it.focusDone },
            underGoalDays = cur.count { it.screenS <= it.goalScreenS },
            streaks = streaks,
            suggestion = suggestion,
        )
    }

    /** Week-over-week change, null with no positive prior value to compare against. */
    fun changePct(cur: Long?, prev: Long?): Int? =
        if (cur == null || prev == null || prev <= 0L) null else Math.round((cur - prev) * 100.0 / prev).toInt()

    /** Notification title — the plain week headline. */
    fun title(r: Report): String = "Your week: ${Formats.duration(r.avgScreenS)} a day"

    /** Notification body: the change vs last week (omitted with no prior week) and the score. */
    fun body(r: Report): String {
        val parts = ArrayList<String>()
        val pct = r.screenChangePct
        if (pct != null) parts += when {
            // Decreases are worded as a positive "less" figure.
            pct < 0 -> "${-pct}% less than last week."
            pct > 0 -> "$pct% more than last week."
            else -> "The same as last week."
        }
        r.avgScore?.let { parts += "Average score $it." }
        parts += "Tap to see your report."
        return parts.joinToString(" ")
    }
}
