package com.beltavex.app.core

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import kotlin.comparisons.minOf

/** Day and hour arithmetic over the zone path described by [ZoneSpans]. */
object DayMath {
    const val HOUR_MS = 3_600_000L
    const val DAY_MS = 86_400_000L
    const val MINUTE_MS = 60_000L

    fun epochDay(t: Long, zone: ZoneId): Long =
        Instant.ofEpochMilli(t).atZone(zone).toLocalDate().toEpochDay()

    /** Day of instant [t]; never earlier than a day already reached by a previous span. */
    fun dayOf(t: Long, zones: ZoneSpans): Long {
        val spans = zones.spans
        val size = spans.size
        var last = Long.MIN_VALUE
        for (i in 0 until size) {
            val end = zones.endOf(i)
            if (t < end) {
                // Clamping to last keeps a westward zone change from moving the day backwards.
                return Math.max(last, epochDay(t, spans[i].zone))
            }
            // end - 1 is the final instant of span i, so this is the last day it reached.
            last = Math.max(last, epochDay(end - 1, spans[i].zone))
        }
        // Reached only when t is at or past every span's end.
        return last
    }

    /** First instant of [day], walking the spans in order; a day already reached by an
     *  earlier span starts at the beginning of the next span. */
    fun dayStart(day: Long, zones: ZoneSpans): Long {
        val spans = zones.spans
        val size = spans.size
        var last = Long.MIN_VALUE
        for (i in 0 until size) {
            val start = zones.startOf(i)
            // An earlier span already reached this day, so the day begins where this span starts.
            if (last >= day) {
                return start
            }
            val zone = spans[i].zone
            val end = zones.endOf(i)
            // A span starting at Long.MIN_VALUE has no start to compare, so local midnight is used
            // instead.
            val candidate = if (start != Long.MIN_VALUE && epochDay(start, zone) >= day) {
                start
            } else {
                LocalDate.ofEpochDay(day).atStartOfDay(zone).toInstant().toEpochMilli()
            }
            if (candidate < end) {
                // A midnight that falls before the span start is clamped to the span start.
                return Math.max(candidate, start)
            }
            last = Math.max(last, epochDay(end - 1, zone))
        }
        throw IllegalStateException("no start for day $day")
    }

    fun window(day: Long, zones: ZoneSpans): LongArray {
        return longArrayOf(dayStart(day, zones), dayStart(day + 1, zones))
    }

    /**
     * This is not always DAY_MS; for example, a spring-forward day gives 82,800,000.
     */
    fun dayLengthMs(day: Long, zones: ZoneSpans): Long =
        dayStart(day + 1, zones) - dayStart(day, zones)

    fun local(t: Long, zones: ZoneSpans): ZonedDateTime =
        Instant.ofEpochMilli(t).atZone(zones.zoneAt(t))

    fun hourOf(t: Long, zones: ZoneSpans): Int = local(t, zones).hour

    /** Whole minutes of a wall time (0..1439). */
    fun minuteOfDay(t: Long, zones: ZoneSpans): Int {
        val z = local(t, zones)
        return z.hour * 60 + z.minute
    }

    /** Minute `minute` of [day] as an instant; minutes outside 0..1439 roll into neighbouring days. */
    fun at(day: Long, minute: Int, zones: ZoneSpans): Long {
        // For example, minute -30 gives 23:30 of the previous day and 1500 gives 01:00 of the
        // next.
        val m = Math.floorMod(minute, 1440)
        val time = LocalDateTime.of(LocalDate.ofEpochDay(day).plusDays(Math.floorDiv(minute, 1440).toLong()),
            LocalTime.of(m / 60, Math.floorMod(minute, 60)))
        val zone = zones.zoneAt(dayStart(day, zones))
        val t = ZonedDateTime.of(time, zone).toInstant().toEpochMilli()
        // If the resulting instant lies in a span with another zone, resolve the wall time in that zone.
        val mine = zones.zoneAt(t)
        return if (mine != zone)
            ZonedDateTime.of(time, mine).toInstant().toEpochMilli() else t
    }

    /** Walk `[from, to)` one calendar day at a time: `f(day, t, to)` per slice, where
     *  day is [dayOf] of the slice start. */
    inline fun splitDays(from: Long, to: Long, zones: ZoneSpans, f: (day: Long, t: Long, to: Long) -> Unit) {
        var t = from
        while (t < to) {
            val day = dayOf(t, zones)
            // Each slice ends at the next day's start or at to, whichever is earlier.
            val end = minOf(to, dayStart(day + 1, zones))
            f(day, t, end)
            t = end
        }
    }

    /** Walk `[from, to)` in slices cut at hour boundaries, day boundaries and zone changes:
     *  `f(day, hour, t, to)` per slice. */
    inline fun splitHours(from: Long, to: Long, zones: ZoneSpans,
                          f: (day: Long, hour: Int, t: Long, to: Long) -> Unit) {
        var t = from
        while (t < to) {
            val z = local(t, zones)
            val nextHour = z.truncatedTo(ChronoUnit.HOURS).plusHours(1).toInstant().toEpochMilli()
            val day = dayOf(t, zones)
            // Cutting at all four limits keeps each slice inside one day, one wall-clock hour and
            // one zone.
            val end = minOf(to, nextHour, dayStart(day + 1, zones), zones.nextChangeAfter(t))
            f(day, z.hour, t, end)
            t = end
        }
    }
}
