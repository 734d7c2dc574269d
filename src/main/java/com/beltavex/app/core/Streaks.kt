package com.beltavex.app.core

/**
 * The goal streaks. A streak is a run of consecutive days on which something went right.
 *
 * ### Only measured days count
 *
 * A sealed day whose flags in [DayStats.q] mark it (mask `0x11`) has no verdict either way and is
 * **transparent**: it neither adds to the run nor breaks it. Today is not sealed, so it is
 * special-cased: a day that is going well so far counts toward the run, and a day that is not
 * good yet never breaks it.
 */
object Streaks {

    /** The three streaks. */
    enum class Kind { UNDER_GOAL, BEDTIME_KEPT, FOCUS_DAYS }

    /** Whether [d] counts for [kind]: true/false, or null when the day is transparent. */
    fun verdict(d: DayStats, kind: Kind): Boolean? {
        // A flagged day neither passes nor fails the streak.
        if (d.q and 0x11 != 0) return null
        return when (kind) {
            // Being exactly at the goal counts as under it.
            Kind.UNDER_GOAL -> d.screenS <= d.goalScreenS
            Kind.BEDTIME_KEPT -> when (d.bedtimeKept) {
                null -> null  // no verdict for that day
                // Only 1 passes; any other non-null value fails.
                1 -> true
                else -> false
            }
            Kind.FOCUS_DAYS -> d.focusDone >= 1
        }
    }

    /**
     * The live run, counted back from today. [today] is the row being filled in — it counts when
     * its verdict is good, and never breaks the run otherwise.
     */
    fun current(sealed: List<DayStats>, today: DayStats?, kind: Kind): Int {
        // A day not good yet starts at 0, but the walk still goes on, so it never breaks the run.
        var n = if (today != null && verdict(today, kind) == true) 1 else 0
        // Incomplete rows and rows dated today or later are skipped, so today is never counted
        // twice.
        for (d in sealed.filter { it.complete && (today == null || it.day < today.day) }
            .sortedByDescending { it.day }) {
            when (verdict(d, kind)) {
                true -> n += 1
                false -> return n      // the breaking day is not counted
                null -> {}             // transparent: neither a bridge nor a break
            }
        }
        return n
    }

    /**
     * The best run ever, [storedBest] being what it has been until now. Today raises it if it is,
     * right now, good.
     */
    fun best(sealed: List<DayStats>, today: DayStats?, kind: Kind, storedBest: Int = 0): Int {
        var run = 0
        // Starting from storedBest means the result is never below it.
        var best = storedBest
        for (d in sealed.filter { it.complete && (today == null || it.day < today.day) }
            .sortedBy { it.day }) {
            when (verdict(d, kind)) {
                true -> { run += 1; best = maxOf(best, run) }
                false -> run = 0
                null -> {}             // transparent: neither a bridge nor a break
            }
        }
        // Today extends the run ending at the latest sealed day: a run of 3 plus a good today
        // gives 4.
        if (today != null && verdict(today, kind) == true) best = maxOf(best, run + 1)
        return best
    }

    data class Current(val underGoal: Int, val bedtimeKept: Int, val focusDays: Int)

    fun currentAll(sealed: List<DayStats>, today: DayStats?) = Current(
        underGoal = current(sealed, today, Kind.UNDER_GOAL),
        bedtimeKept = current(sealed, today, Kind.BEDTIME_KEPT),
        focusDays = current(sealed, today, Kind.FOCUS_DAYS),
    )
}
