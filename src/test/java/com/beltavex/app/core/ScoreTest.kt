/*
 * Checks the day-level maths of the core package by exact values: HealthScore turns one day's
 * inputs into a score, stored JSON and ranked reasons, Streaks counts runs of qualifying days over
 * sealed days plus an optional live day, and WeeklyReport and GoalSuggester condense a week
 * against the week before.
 */
package com.beltavex.app.core

import com.beltavex.app.core.HealthScore.Part
import com.beltavex.app.core.Streaks.Kind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ScoreTest {
    private val inputs = HealthScore.Inputs(screenS = 10_800, goalScreenS = 7200, socialS = 1800, goalSocialS = 3600,
        unlocks = null, goalUnlocks = 80, nightS = 1800, longestFreeS = 3600, focusDone = 0, notifs = 200)

    @Test fun healthScore() {
        // screen 0.5*35, social 1*20, night 1800/3300*15, breaks 0.5*10, notifs 0.5*5; pickups dropped: 53.18/85.
        val r = HealthScore.compute(inputs)!!
        // 53.18 of 85 kept points is 0.6257, which rounds to 63.
        assertEquals(63, r.score)
        assertEquals("Good", r.label)
        // Credits keep four places, so night's 1800/3300 becomes 0.5455, and pickups, the part
        // with no data, is listed under dropped.
        assertEquals("""{"v":1,"p":{"screen":{"c":0.5,"x":10800,"g":7200},"social":{"c":1,"x":1800,"g":3600},""" +
            """"night":{"c":0.5455,"x":1800,"win":"default"},"breaks":{"c":0.5,"x":3600,"k":0},"notifs":{"c":0.5,"x":200}},""" +
            """"dropped":["pickups"]}""", r.json)
        assertNull(HealthScore.compute(inputs.copy(q = 0x10)))
        // A done focus session gives full breaks; bit 0x40 drops notifications.
        assertEquals(1.0, HealthScore.parts(inputs.copy(focusDone = 1))!![Part.BREAKS]!!, 0.0)
        assertEquals(null, HealthScore.parts(inputs.copy(q = 0x40))!![Part.NOTIFS])
        // Reasons are read back from the stored JSON alone. Only social has full credit, so every
        // other part is negative.
        val reasons = HealthScore.reasons(r.json)
        assertEquals(listOf(Part.SOCIAL), reasons.positive)
        assertEquals(listOf(Part.SCREEN, Part.NIGHT, Part.BREAKS, Part.NOTIFS), reasons.negative)
        assertEquals(listOf(Part.SCREEN to false, Part.NIGHT to false, Part.SOCIAL to true), reasons.card())
    }

    private fun d(day: Long, screenS: Long, q: Int = 0, complete: Boolean = true, bed: Int? = null, focus: Int = 0) =
        DayStats(day, screenS, 3600, q = q, complete = complete, bedtimeKept = bed, focusDone = focus)

    @Test fun streaks() {
        // Under goal on 1, 3, 5; 2 over; 4 over but flagged (transparent); 6 incomplete (skipped).
        val sealed = listOf(d(1, 100), d(2, 5000), d(3, 3600), d(4, 5000, q = 0x10), d(5, 100), d(6, 5000, complete = false))
        // Counting back from the live day: 5 is under, flagged 4 is skipped, 3 is under and 2 is
        // over, so the run is 2. An over-goal live day does not end the run, and an under-goal one
        // adds to it.
        assertEquals(2, Streaks.current(sealed, d(7, 9000), Kind.UNDER_GOAL))
        assertEquals(3, Streaks.current(sealed, d(7, 10), Kind.UNDER_GOAL))
        // With sealed days only, the best run is days 3 to 5, length 2. Live day 7 makes it 3, and
        // a larger stored best wins.
        assertEquals(2, Streaks.best(sealed, null, Kind.UNDER_GOAL))
        assertEquals(3, Streaks.best(sealed, d(7, 10), Kind.UNDER_GOAL))
        assertEquals(5, Streaks.best(sealed, d(7, 10), Kind.UNDER_GOAL, storedBest = 5))
        // No bedtime verdict is transparent; 0 breaks the run.
        val beds = listOf(d(1, 0, bed = 1), d(2, 0, bed = 0), d(3, 0, bed = 1), d(4, 0), d(5, 0, bed = 1))
        // Screen 0 keeps all six days under goal. The bedtime run goes back from 5, skips 4, takes
        // 3 and stops at the 0 on day 2. Only day 6 has a focus session.
        assertEquals(Streaks.Current(6, 2, 1), Streaks.currentAll(beds + d(6, 0, focus = 1), null))
    }

    @Test fun weeklyReport() {
        val goals = GoalSuggester.Goals(3600, 80, 3600)
        val week = listOf(
            DayStats(10, 1000, 3600, score = 80, unlocks = 10, apps = mapOf("a.a" to 400L, "b.b" to 400L, "c.c" to 100L, "d.d" to 50L)),
            DayStats(11, 2000, 3600, score = 71, unlocks = 11), DayStats(12, 3000, 3600), DayStats(13, 4001, 3600, notifs = 7))
        val flagged = DayStats(14, 99_999, 3600, q = 0x10)
        val partial = DayStats(15, 99_999, 3600, complete = false)
        // Fewer than four counted days: no report.
        assertNull(WeeklyReport.build(week.drop(1) + flagged + partial, emptyList(), goals))
        val prev = listOf(DayStats(3, 1000, 3600), DayStats(4, 3000, 3600, apps = mapOf("a.a" to 200L)))
        // Days 14 and 15 are left out, so 10001 s over four days averages 2500, which is 25% over
        // last week's 2000.
        val r = WeeklyReport.build(week + flagged + partial, prev, goals)!!
        assertEquals(4, r.dayCount)
        assertEquals(2500L, r.avgScreenS)
        assertEquals(25, r.screenChangePct)
        // Averages use only the days that report a value: the score's 75.5 rounds to 76, and
        // below, unlocks' 10.5 rounds to 11 and notifications come from day 13 alone.
        assertEquals(76, r.avgScore); assertEquals(10L, r.bestDay); assertEquals(13L, r.heaviestDay)
        // The 0 for a.a fits equal daily averages, 400 over four days and 200 over two; apps with
        // no use last week get null.
        assertEquals(listOf(WeeklyReport.TopApp("a.a", 400, 100, 0), WeeklyReport.TopApp("b.b", 400, 100, null),
            WeeklyReport.TopApp("c.c", 100, 25, null)), r.topApps)
        assertEquals(11, r.avgUnlocks); assertEquals(7, r.avgNotifs); assertEquals(3, r.underGoalDays)
        assertEquals("25% more than last week. Average score 76. Tap to see your report.", WeeklyReport.body(r))
        // Over a 1 h goal by 40 min a day: 1 h 15 min is easier; by 20 min it rounds back to 1 h, so none is offered.
        fun advice(avgS: Long) = GoalSuggester.reportSuggestion(List(4) { DayStats(20L + it, avgS, 3600) }, 3600, null, null)
        assertEquals(GoalSuggester.Suggestion.Kind.EASIER_GOAL to 4500L, advice(6000).let { it.kind to it.value })
        assertEquals(GoalSuggester.Suggestion.Kind.KEEP, advice(4800).kind)
    }
}
