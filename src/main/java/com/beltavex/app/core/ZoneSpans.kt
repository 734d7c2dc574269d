package com.beltavex.app.core

import java.time.DateTimeException
import java.time.ZoneId

/**
 * The zones the log was written in, cut into spans by the rows that announced them.
 *
 * Spans are sorted by start; spans with the same start collapse to the later one, and
 * consecutive spans with the same zone merge. Lookups before the first span clamp to it.
 */
class ZoneSpans(spans: List<ZoneSpan>) {
    val spans: List<ZoneSpan>

    init {
        require(spans.isNotEmpty()) { "at least one zone" }
        // sortedBy is stable, so spans sharing a start keep input order and the last one given
        // wins below.
        val sorted = spans.sortedBy { it.sinceMs }
        val merged = ArrayList<ZoneSpan>(sorted.size)
        for (c in sorted) {
            when {
                // Same `since`: the later span's zone survives, and merges into the span before it
                // when that one has the same zone.
                merged.isNotEmpty() && merged.last().sinceMs == c.sinceMs -> {
                    merged.removeAt(merged.lastIndex)
                    if (merged.isEmpty() || merged.last().zone != c.zone) merged.add(c)
                }
                // A repeated zone adds no boundary. For example, (0, UTC), (5, UTC), (9, Paris)
                // keeps starts 0 and 9.
                merged.isNotEmpty() && merged.last().zone == c.zone -> { /* same zone: the run continues */ }
                else -> merged.add(c)
            }
        }
        this.spans = merged
    }

    /** The index of the span in effect at [t]; the first span also covers everything before it. */
    fun indexAt(t: Long): Int {
        var i = 0
        // A t before the first start stops at index 0, which is how earlier lookups clamp.
        while (i + 1 < spans.size && spans[i + 1].sinceMs <= t) i++
        return i
    }

    fun zoneAt(t: Long): ZoneId = spans[indexAt(t)].zone

    /** The first span start after `t` (exclusive), or [Long.MAX_VALUE]. */
    fun nextChangeAfter(t: Long): Long {
        for (i in 1 until spans.size) if (spans[i].sinceMs > t) return spans[i].sinceMs
        return Long.MAX_VALUE
    }

    /** Span starts lying inside `[from, to]`, both ends inclusive. */
    fun changesIn(from: Long, to: Long): List<Long> =
        (1 until spans.size).map { spans[it].sinceMs }.filter { it in from..to }

    // Where span i ends (the next span's start, or the end of time for the last one) and where
    // it begins (the start of time for the first one).

    internal fun endOf(i: Int): Long = if (i + 1 < spans.size) spans[i + 1].sinceMs else Long.MAX_VALUE
    /**
     * Long.MIN_VALUE here matches the clamp in indexAt.
     */
    internal fun startOf(i: Int): Long = if (i == 0) Long.MIN_VALUE else spans[i].sinceMs

    companion object {
        /** A single span of [zone] covering all time. */
        fun of(zone: ZoneId) = ZoneSpans(listOf(ZoneSpan(Long.MIN_VALUE, zone)))

        /**
         * Builds the spans from `(since, zone id)` rows. Rows whose zone id does not parse are
         * dropped; if none remain, the whole log is read as [current].
         */
        fun fromLog(rows: List<Pair<Long, String>>, current: ZoneId): ZoneSpans {
            val claims = rows.mapNotNull { (since, zone) ->
                try {
                    // ZoneId.of throws DateTimeException, including ZoneRulesException, for
                    // malformed or unknown ids.
                    ZoneSpan(since, ZoneId.of(zone))
                } catch (e: DateTimeException) {
                    null
                }
            }
            if (claims.isEmpty()) return of(current)
            return ZoneSpans(claims)
        }
    }
}
