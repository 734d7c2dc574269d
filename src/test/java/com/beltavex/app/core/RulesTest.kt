package com.beltavex.app.core

import com.beltavex.app.core.NotifRule.Coverage
import com.beltavex.app.core.NotifRule.DayAction
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test fun pauseGate() {
        val g = PauseGate()
        assertTrue(g.enter(0, "a", true)) // never seen
        assertTrue(g.enter(30_000, "b", true))
        assertFalse(g.enter(50_000, "a", true)) // seen 20 s ago
        g.onPauseShown("a")
        assertFalse(g.enter(60_000, "b", true))
        // 40 s in another counted app is not enough away time: still pending.
        assertTrue(g.enter(100_000, "a", true))
        g.screenOff(110_000)
        // 60 s off clears the pending pause, and 60 s is not more than 60 s since last seen.
        assertFalse(g.enter(170_000, "a", true))
        assertFalse(g.isPending("a"))
        g.onPauseShown("a")
        g.grantPass("a", 100_000)
        assertFalse(g.isPending("a"))
        assertTrue(g.hasPass("a", 159_999))
        assertFalse(g.hasPass("a", 160_000))
        assertFalse(g.hasPass("a", 30_000)) // clock moved back
    }

    @Test fun socialSessionAndInterruptGap() {
        val s = SocialSession()
        s.enter(0)
        assertEquals(600L, s.continuousS(600_000))
        s.onBreak(600_000)
        s.seen(650_000)
        assertEquals(60L, s.continuousS(660_000))
        s.enter(830_000) // 180 s after the last tick: same span
        assertEquals(830_000L, s.sessionMs(830_000))
        s.enter(1_010_001) // more than 180 s: new span
        assertEquals(60L, s.continuousS(1_070_001))
        s.enter(500_000) // clock went back: new span
        assertEquals(0L, s.sessionMs(500_000))

        val gap = InterruptGap()
        assertTrue(gap.allows(Decision.Break, 0))
        gap.onShown(1000)
        assertFalse(gap.allows(Decision.Pause(10, 1), 8999))
        assertTrue(gap.allows(Decision.Break, 9000))
        assertTrue(gap.allows(Decision.Break, 999))
        assertTrue(gap.allows(Decision.SocialLimit(1, 0), 2000))
    }

    @Test fun scheduleWindowsAcrossMidnightAndWeekdays() {
        val mon = LocalDate.of(2024, 3, 4) // a Monday
        fun t(d: Long, h: Int, m: Int = 0) = LocalDateTime.of(mon.plusDays(d), java.time.LocalTime.of(h, m))
        // 23:00-06:00 on Mondays only: the night belongs to the day it starts.
        assertTrue(ScheduleMath.inWindow(t(0, 23, 30), 1380, 360, 1))
        assertTrue(ScheduleMath.inWindow(t(1, 5, 59), 1380, 360, 1))
        assertFalse(ScheduleMath.inWindow(t(1, 6), 1380, 360, 1))
        assertFalse(ScheduleMath.inWindow(t(0, 5), 1380, 360, 1))
        assertFalse(ScheduleMath.inWindow(t(1, 23, 30), 1380, 360, 1))
        // Same day, end excluded; all day by weekday.
        assertTrue(ScheduleMath.inWindow(t(4, 16, 59), 540, 1020, ScheduleMath.WEEKDAYS))
        assertFalse(ScheduleMath.inWindow(t(4, 17), 540, 1020, ScheduleMath.WEEKDAYS))
        assertFalse(ScheduleMath.inWindow(t(5, 10), 540, 1020, ScheduleMath.WEEKDAYS))
        assertTrue(ScheduleMath.inWindow(t(6, 3), 600, 600, ScheduleMath.WEEKENDS))
        assertFalse(ScheduleMath.inWindow(t(7, 3), 600, 600, ScheduleMath.WEEKENDS))
        assertEquals(420, ScheduleMath.lengthMin(1380, 360)); assertEquals(1440, ScheduleMath.lengthMin(600, 600))

        val zones = ZoneSpans.of(ZoneOffset.UTC)
        val d = mon.toEpochDay()
        fun ms(x: LocalDateTime) = x.toInstant(ZoneOffset.UTC).toEpochMilli()
        val night = Schedule(1380, 360, 1)
        val win = NightWindow(ms(t(0, 23)), ms(t(1, 6)), true)
        assertEquals(win, ScheduleMath.instanceEndingOn(d + 1, night, zones))
        assertEquals(null, ScheduleMath.instanceEndingOn(d, night, zones))
        assertEquals(NightWindow(ms(t(-1, 23)), ms(t(0, 6)), false), ScheduleMath.nightWindow(d, zones, night))
        assertEquals(listOf("k" to win), EnforcementPolicy.schedulesInForce(ms(t(1, 5)), ZoneOffset.UTC, listOf("k" to night)) { true })
        assertEquals(emptyList<Any>(), EnforcementPolicy.schedulesInForce(ms(t(1, 5)), ZoneOffset.UTC, listOf("k" to night)) { false })
    }

    @Test fun dayMathAcrossZoneChange() {
        val mar6 = LocalDate.of(2024, 3, 6).toEpochDay()
        val change = java.time.Instant.parse("2024-03-06T20:00:00Z").toEpochMilli()
        val utcMidnight = { day: Long -> day * DayMath.DAY_MS }
        // Westward Tokyo -> UTC at 05:00 Tokyo on Mar 7: the day never steps back, so Mar 7 lasts 33 h.
        val west = ZoneSpans(listOf(ZoneSpan(Long.MIN_VALUE, ZoneId.of("Asia/Tokyo")), ZoneSpan(change, ZoneOffset.UTC)))
        assertEquals(mar6 + 1, DayMath.dayOf(change, west))
        assertEquals(change - 5 * DayMath.HOUR_MS, DayMath.dayStart(mar6 + 1, west))
        assertEquals(utcMidnight(mar6 + 2), DayMath.dayStart(mar6 + 2, west))
        assertEquals(33 * DayMath.HOUR_MS, DayMath.dayLengthMs(mar6 + 1, west))
        // Eastward UTC -> Tokyo at 20:00 UTC: Mar 6 ends at the change, 20 h long.
        val east = ZoneSpans(listOf(ZoneSpan(Long.MIN_VALUE, ZoneOffset.UTC), ZoneSpan(change, ZoneId.of("Asia/Tokyo"))))
        assertEquals(change, DayMath.dayStart(mar6 + 1, east))
        assertEquals(20 * DayMath.HOUR_MS, DayMath.dayLengthMs(mar6, east))
        assertEquals(5, DayMath.hourOf(change, east))
        assertEquals(utcMidnight(mar6) - 30 * DayMath.MINUTE_MS, DayMath.at(mar6, -30, east))
    }

    @Test fun notifRuleCoverage() {
        val m = DayMath.MINUTE_MS
        // Off for 15 min is a gap; exactly 10 min is not; never on is no coverage.
        assertEquals(Coverage.PARTIAL, NotifRule.coverage(true, listOf(5 * m to false, 20 * m to true), 0, 60 * m))
        assertEquals(Coverage.FULL, NotifRule.coverage(true, listOf(5 * m to false, 15 * m to true, 90 * m to false), 0, 60 * m))
        assertEquals(Coverage.NONE, NotifRule.coverage(false, emptyList(), 0, 60 * m))
        assertEquals(DayAction.SET_ZERO, NotifRule.dayAction(0, emptyList(), 10 * m, 100 * m, 50 * m, true, true))
        assertEquals(DayAction.NONE, NotifRule.dayAction(0, emptyList(), 10 * m, 100 * m, 50 * m, true, false))
        // On since mid-day: off from the day start until then.
        assertEquals(DayAction.PARTIAL, NotifRule.dayAction(40 * m, listOf(40 * m to true), 10 * m, 100 * m, 50 * m, true, true))
    }
}
