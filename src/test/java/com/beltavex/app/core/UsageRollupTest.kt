/*
 * Checks UsageRollup in UTC on one fixed day, where a is that day's midnight and at(h, m) is a
 * time within it. It covers merging system usage events with the app's screen log into one ordered
 * stream, folding that stream into a day's totals, hour slots and per-app time, deciding when a
 * day seals, and merging a backfilled day into a stored one.
 */
package com.beltavex.app.core

import com.beltavex.app.core.UsageRollup.Backfill
import com.beltavex.app.core.UsageRollup.Seal
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class UsageRollupTest {
    private val zones = ZoneSpans.of(ZoneOffset.UTC)
    private val day = LocalDate.of(2024, 3, 6).toEpochDay()
    private val a = day * DayMath.DAY_MS
    private fun at(h: Int, m: Int) = a + (h * 60 + m) * DayMath.MINUTE_MS
    private val ig = "com.instagram.android"
    /**
     * The second set holds ig, whose time also lands in socialS, and now at 23:00 ends the open
     * day.
     */
    private val cfg = RollupConfig(emptySet(), setOf(ig), { ScheduleMath.nightWindow(it, zones, null) }, sdkInt = 34, nowMs = at(23, 0))

    // shared/gaps/data.md sample: unlock 9:59, app 10:00-10:30, screen off 10:31.
    @Test fun sampleDay() {
        val events = UsageRollup.merge(
            listOf(Ev(at(10, 0), UsageEvent.ACTIVITY_RESUMED, ig, "Main"), Ev(at(10, 30), UsageEvent.ACTIVITY_PAUSED, ig, "Main")),
            listOf(Ev(at(10, 31), UsageEvent.SCREEN_NON_INTERACTIVE), Ev(at(9, 59), UsageEvent.SCREEN_INTERACTIVE)),
        )
        assertEquals(listOf(at(9, 59), at(10, 0), at(10, 30), at(10, 31)), events.map { it.t })
        val r = UsageRollup.run(events, listOf(day), cfg, zones, a).days.single()
        // Screen time is ig's 30 minutes in front. Screen-on runs from 9:59 to 10:31, 32 minutes,
        // and the one unlock falls at minute 599, which is 9:59.
        assertEquals(1800L, r.screenS)
        assertEquals(1920L, r.screenOnS)
        assertEquals(1800L, r.socialS)
        assertEquals(1, r.unlocks)
        assertEquals(599, r.firstMin)
        // 10:31 to 23:00 (now); 00:00-06:00 is the night.
        assertEquals(44940L, r.longestFreeS)
        // No screen use falls inside the night window, so nightS is 0.
        assertEquals(0L, r.nightS)
        assertEquals(0, r.q)
        assertEquals(mapOf(ig to AppDay(1800, 1)), r.apps)
        // The unlock lands in hour 9 and the foreground time in hour 10.
        assertEquals(HourSlot(0, 1), r.hours[9])
        assertEquals(HourSlot(1800, 0), r.hours[10])
        assertEquals(1800L, UsageRollup.appForegroundS(events, ig, cfg, zones, a))
        // A usage event stays ahead of a screen fact with the same time.
        assertEquals(listOf(1, 15), UsageRollup.merge(listOf(Ev(5, 1, "p.q")), listOf(Ev(5, 15))).map { it.type })
    }

    @Test fun sealing() {
        val threeAm = DayMath.at(day + 1, UsageRollup.SEAL_MIN, zones)
        assertEquals(a + DayMath.DAY_MS + 3 * DayMath.HOUR_MS, threeAm)
        // Once 03:00 the next day comes: data from midnight with true seals, data starting later
        // with true deletes, and false seals partial whatever the start.
        assertEquals(Seal.OPEN, UsageRollup.seal(day, zones, threeAm - 1, a, false))
        assertEquals(Seal.SEAL, UsageRollup.seal(day, zones, threeAm, a, true))
        assertEquals(Seal.DELETE, UsageRollup.seal(day, zones, threeAm, a + 1, true))
        assertEquals(Seal.SEAL_PARTIAL, UsageRollup.seal(day, zones, threeAm, a + 1, false))
        assertEquals(Seal.SEAL_PARTIAL, UsageRollup.seal(day, zones, threeAm, null, false))
        // Backfill starts on the first whole day.
        assertEquals(listOf(day + 1, day + 2), Backfill.days(at(9, 0), a + 2 * DayMath.DAY_MS + 1, zones))
        assertEquals(listOf(day), Backfill.days(a, at(12, 0), zones))
        assertEquals(emptyList<Long>(), Backfill.days(at(9, 0), at(12, 0), zones))
    }

    @Test fun backfillMerge() {
        val fresh = DayResult(day, a, a + DayMath.DAY_MS, 1800, 1920, 0, 1, 599, 0, 0, false, 100, 0x8,
            mapOf(ig to AppDay(1800, 1)), List(24) { HourSlot(0, 0) })
        val counters = Backfill.Counters(notifs = 6, blocks = 2)
        val old = Backfill.StoredDay(day, 0x41, counters, mapOf(ig to 4, "x.y" to 2, "z.z" to 0))
        val row = Backfill.merge(old, fresh)!!
        // Only 0x40 survives from the stored flags.
        assertEquals(0x48, row.q)
        assertEquals(counters, row.counters)
        // Apps join fresh time with stored counts: x.y keeps its count with no time, and z.z, with
        // count 0, is dropped.
        assertEquals(mapOf(ig to Backfill.AppRow(1800, 1, 4), "x.y" to Backfill.AppRow(0, 0, 2)), row.apps)
        // A stored q carrying 0x20 refuses the merge.
        assertNull(Backfill.merge(old.copy(q = 0x20), fresh))
        val none = Backfill.merge(null, fresh)!!
        // With no stored day, the fresh flags stand and the counters start empty.
        assertEquals(0x8, none.q); assertEquals(Backfill.Counters(), none.counters)
    }
}
