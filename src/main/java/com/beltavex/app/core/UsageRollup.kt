package com.beltavex.app.core

import java.util.TreeMap

private const val ROW_NONE: Byte = 0
private const val ROW_ON: Byte = 1
private const val ROW_OFF: Byte = 2

/**
 * For each stream position, the screen state given by the next on/off transition at or
 * after it; positions with no later transition stay ROW_NONE.
 */
internal fun nextRows(stream: List<Ev>): ByteArray {
    val rows = ByteArray(stream.size + 1) // [size] = ROW_NONE sentinel: no transition at the end
    // Walks backwards so rows[i + 1] is already filled; a non-transition, or a KEYGUARD_HIDDEN,
    // takes the state of the nearest transition after it.
    for (i in stream.size - 1 downTo 0) {
        rows[i] = when (stream[i].type) {
            UsageEvent.SCREEN_NON_INTERACTIVE -> ROW_OFF
            UsageEvent.DEVICE_SHUTDOWN -> ROW_OFF
            UsageEvent.DEVICE_STARTUP -> ROW_ON
            UsageEvent.SCREEN_INTERACTIVE -> ROW_ON
            UsageEvent.KEYGUARD_SHOWN -> ROW_OFF
            else -> rows[i + 1] // KeyguardHidden and non-transitions: carry the forward answer.
        }
    }
    return rows
}

/**
 * Rolls raw usage events and screen state up into per-day results.
 */
object UsageRollup {
    const val MIN_OPEN_GAP_S = 10
    const val MAX_OPEN_GAP_S = 600
    const val DEFAULT_OPEN_GAP_S = 60
    const val LOCK_DELAY_MS = 5_000L
    const val LEFT_KEEP_MS = 10 * 60_000L
    const val FLICKER_MS = 2_000L
    const val NO_SCREEN_CAP_MS = 30 * 60_000L
    const val CLOCK_JUMP_MS = 5 * 60_000L
    const val SWITCH_MS = 2_000L
    const val BACKWARD_MS = 2_000L
    const val LOST_PAUSED_CAP_MS = 4 * 60 * 60_000L
    const val API28_GAP_MS = 30 * 60_000L
    const val SEAL_MIN = 3 * 60 // minutes after the next midnight before a day may be sealed

    /**
     * Interleaves the screen log, sorted by time, into the already ordered usage
     * events. On equal timestamps the usage event comes first.
     */
    fun merge(
        events: List<Ev>,
        screenLog: List<Ev>,
    ): List<Ev> {
        // With an empty screen log, the events list itself is returned and not copied.
        if (screenLog.isEmpty()) return events
        val facts = screenLog.sortedBy { it.t }
        val merged = ArrayList<Ev>(events.size + facts.size)
        var i = 0
        for (event in events) {
            // Strict less-than keeps a usage event ahead of a screen fact with the same timestamp.
            // The usage events must already be sorted by time, or the result is not ordered.
            while (i < facts.size && facts[i].t < event.t) merged.add(facts[i++])
            merged.add(event)
        }
        // Screen facts later than the last usage event go at the end.
        while (i < facts.size) merged.add(facts[i++])
        return merged
    }

    fun run(
        events: List<Ev>,
        days: List<Long>,
        cfg: RollupConfig,
        zones: ZoneSpans,
        fromMs: Long,
        carry: Carry? = null,
        storedNightNextS: (Long) -> Long = { 0 },
        carryAtMs: Long? = null,
    ): RollupResult {
        val pass = runPass(events, cfg, zones, fromMs, carry, null, carryAtMs)
        // Days are deduplicated and sorted so that each day is aggregated after the day before it.
        // This lets that day's forward night seconds be reused within the same call.
        return RollupResult(aggregate(pass, days.distinct().sorted(), cfg, zones, storedNightNextS), pass.carry)
    }

    /**
     * Seconds one app was visible on the current local day, up to now.
     */
    fun appForegroundS(
        events: List<Ev>,
        pkg: String,
        cfg: RollupConfig,
        zones: ZoneSpans,
        fromMs: Long,
    ): Long {
        val pass =
            runPass(
                events,
                cfg,
                zones,
                fromMs,
                null,
                { it == pkg },
                null,
            )
        val day = DayMath.dayOf(cfg.nowMs, zones)
        val a = DayMath.dayStart(day, zones)
        // The window ends at now, so only the elapsed part of today is measured. Dividing by 1000
        // truncates to whole seconds.
        val b = minOf(DayMath.dayStart(day + 1, zones), cfg.nowMs)
        val timeline =
            Ivs.merge(
                (pass.intervals[pkg] ?: emptyList())
                    .map { Iv(it[0], it[1]) },
            )
        return Ivs.measure(
            Ivs.clip(Ivs.intersect(timeline, pass.allowed()), a, b),
        ) / 1000
    }

    /**
     * Backfill seal decision: a day stays open until [SEAL_MIN] minutes past its end;
     * after that it is sealed if events reach back to its start, deleted if it is
     * empty, and otherwise sealed as partial.
     */
    fun seal(
        day: Long,
        zones: ZoneSpans,
        nowMs: Long,
        earliestEventMs: Long?,
        empty: Boolean,
    ): Seal {
        // SEAL_MIN is 180, so a day stays open until 03:00 of the following local day.
        if (nowMs < DayMath.at(day + 1, SEAL_MIN, zones)) {
            return Seal.OPEN
        }
        return when {
            // This check comes before the empty check, so a day whose events reach back to its
            // start is sealed even if empty.
            earliestEventMs != null && earliestEventMs <= DayMath.dayStart(day, zones) -> {
                Seal.SEAL
            }
            empty -> Seal.DELETE
            else -> Seal.SEAL_PARTIAL
        }
    }

    private fun runPass(
        events: List<Ev>,
        cfg: RollupConfig,
        zones: ZoneSpans,
        fromMs: Long,
        carry: Carry?,
        keep: ((String) -> Boolean)?,
        carryAtMs: Long?,
    ): Pass {
        // A carry resumes from its own instant and takes precedence over fromMs.
        val from = carry?.atMs ?: fromMs
        // The range is half open, [from, now), so events at or after now are dropped.
        val relevant = events.filter { it.t >= from && it.t < cfg.nowMs }
        val pass = Pass(cfg, zones, from, keep, relevant, carry)
        // A carry snapshot is taken only for an instant inside [from, now].
        var snapped = carryAtMs == null || carryAtMs < from || carryAtMs > cfg.nowMs
        // carryAtMs!! cannot fail here, because snapped stays false only when carryAtMs is
        // non-null.
        relevant.forEachIndexed { i, e ->
            pass.idx = i
            // Snapshot before feeding the first event at or after carryAtMs.
            if (!snapped && e.t >= carryAtMs!!) {
                pass.carry = pass.snapshot(carryAtMs)
                snapped = true
            }
            pass.feed(e)
        }
        // idx ends one past the last event, so every event counts as fed.
        pass.idx = relevant.size
        // No event reached carryAtMs: snapshot the state after the last event.
        if (!snapped) pass.carry = pass.snapshot(carryAtMs!!)
        // The carry snapshot is always taken before this call.
        pass.finish(cfg.nowMs)
        return pass
    }

    private fun aggregate(
        pass: Pass,
        days: List<Long>,
        cfg: RollupConfig,
        zones: ZoneSpans,
        storedNightNextS: (Long) -> Long,
    ): List<DayResult> {
        val now = cfg.nowMs
        val allowed = pass.allowed()
        val screenOn = pass.segments(Screen.LOCKED, Screen.UNLOCKED)
        val screenKnown = pass.segments(Screen.OFF, Screen.LOCKED, Screen.UNLOCKED)
        val unlocked = pass.segments(Screen.UNLOCKED)
        val appIntervals = pass.intervals.mapValuesTo(HashMap()) { (_, rows) -> Ivs.merge(rows.map { Iv(it[0], it[1]) }) }
        val allAppIntervals = Ivs.merge(appIntervals.values.flatten())
        val appsMarked = Ivs.intersect(allAppIntervals, pass.segments(Screen.UNKNOWN))
        val appsVisible = Ivs.intersect(allAppIntervals, allowed)
        val socialTimeline =
            Ivs.intersect(
                Ivs.merge(appIntervals.filterKeys(cfg.social::contains).values.flatten()),
                allowed,
            )
        val appTimeline = appIntervals.mapValues { Ivs.intersect(it.value, allowed) }

        val nextNightS = HashMap<Long, Long>() // day -> seconds of the following night that fall inside it
        return days.map { day ->
            val a = DayMath.dayStart(day, zones)
            val b = DayMath.dayStart(day + 1, zones)
            val until = minOf(b, now)
            val night = cfg.nightWindows(day)
            // The previous day's forward seconds from this call are used when present, otherwise
            // the stored value. Since days are sorted, day - 1 is computed first only if it is in
            // the list.
            val carryIn = nextNightS[day - 1] ?: storedNightNextS(day - 1)
            // Flag 8: the zone changes within the day.
            var q = if (zones.changesIn(a, b).isNotEmpty()) DayQuality.TZ_CHANGE else 0
            // A day starting at or after now gets zero totals, null screen values and 24 empty
            // hour slots. Its forward night seconds are recorded as 0.
            if (until <= a) {
                nextNightS[day] = 0L
                DayResult(
                    day,
                    a,
                    b,
                    0L,
                    null,
                    0L,
                    null,
                    null,
                    carryIn,
                    0L,
                    night.bedtime,
                    null,
                    q,
                    emptyMap(),
                    List(24) { HourSlot(0L, 0) },
                )
            } else {
                // Whether the screen state of this day was observed at all.
                val observed =
                    if (cfg.sdkInt < 28) {
                        // Before API 28, the day counts as observed if any row timestamp falls in
                        // it. From API 28 on, it needs a positive length of known screen state.
                        pass.rows.any { it in a..<until }
                    } else {
                        Ivs.measure(Ivs.clip(screenKnown, a, until)) > 0
                    }
                val visible = Ivs.clip(appsVisible, a, until)
                val opens = pass.opens[day].orEmpty()
                val apps = TreeMap<String, AppDay>()
                for ((p, rows) in appTimeline) {
                    val fgS = Ivs.measure(Ivs.clip(rows, a, until)) / 1000
                    val n = opens[p] ?: 0
                    if (fgS > 0 || n > 0) apps[p] = AppDay(fgS, n)
                }
                for ((p, n) in opens) if (p !in apps && n > 0) apps[p] = AppDay(0L, n)
                // Once a keyguard event was seen on the day, only keyguard unlocks count.
                val keyguardSeen = pass.keyguardEvents.any { it in a..<until }
                val units =
                    pass.unlocks.filter {
                        // Flicker unlocks never count. For example, with one keyguard unlock and
                        // two other unlocks on a day, the count is 1.
                        it.t in a..<until && !it.flicker && (it.viaKeyguard || !keyguardSeen)
                    }
                val nightMs =
                    Ivs.measure(Ivs.clip(appsVisible, maxOf(night.startMs, a), minOf(night.endMs, until)))
                val nextNight = cfg.nightWindows(day + 1)
                // The part of the next day's night window that lies inside this day is added to
                // the next day's night total.
                val forwardNightS =
                    Ivs.measure(Ivs.clip(appsVisible, maxOf(nextNight.startMs, a), minOf(nextNight.endMs, until))) / 1000
                nextNightS[day] = forwardNightS
                // Longest stretch outside the night window without unlocked screen or visible use.
                val longestGap: Long? =
                    if ((observed && Ivs.measure(Ivs.clip(screenOn, a, until)) > 0) || Ivs.measure(visible) > 0) {
                        val busy =
                            if (observed) {
                                Ivs.merge(Ivs.clip(unlocked, a, until) + Ivs.clip(appsMarked, a, until))
                            } else {
                                visible
                            }
                        var longest = 0L
                        // The night window is removed first, so gaps inside it never count. When
                        // the screen is observed, busy time is unlocked screen plus marked use;
                        // otherwise it is visible use.
                        for (free in Ivs.subtract(listOf(Iv(a, until)), listOf(Iv(night.startMs, night.endMs)))) {
                            for (gap in Ivs.subtract(listOf(free), busy)) {
                                longest = maxOf(longest, gap.b - gap.a)
                            }
                        }
                        longest / 1000
                    } else {
                        null
                    }
                val hourMs = LongArray(24)
                for (x in visible) {
                    DayMath.splitHours(x.a, x.b, zones) { _, h, from, to -> hourMs[h] += to - from }
                }
                val hourUnlocks = IntArray(24)
                if (observed) {
                    for (unit in units) hourUnlocks[DayMath.hourOf(unit.t, zones)]++
                }
                // Flag 1: a partial range overlaps the day.
                if (pass.partial.any { it[0] < until && it[1] >= a }) {
                    q = q or DayQuality.PARTIAL
                }
                // Flag 4: nothing observed on a pre-28 device.
                if (!observed && cfg.sdkInt < 28) q = q or DayQuality.NO_SCREEN
                DayResult(
                    day,
                    a,
                    b,
                    Ivs.measure(visible) / 1000,
                    if (observed) {
                        Ivs.measure(Ivs.clip(screenOn, a, until)) / 1000
                    } else {
                        null
                    },
                    Ivs.measure(Ivs.clip(socialTimeline, a, until)) / 1000,
                    if (observed) units.size else null,
                    // First unlock at or after 04:00.
                    if (observed) {
                        // 240 minutes is 04:00. Earlier unlocks are skipped, and the value is null
                        // when no unlock falls at or after it.
                        units
                            .map { DayMath.minuteOfDay(it.t, zones) }
                            .firstOrNull { it >= 240 }
                    } else {
                        null
                    },
                    carryIn + nightMs / 1000,
                    forwardNightS,
                    night.bedtime,
                    longestGap,
                    q,
                    apps,
                    (0 until 24).map { HourSlot(hourMs[it] / 1000, hourUnlocks[it]) },
                )
            }
        }
    }

    enum class Seal { OPEN, SEAL, SEAL_PARTIAL, DELETE }

    object Backfill {
        data class Counters(
            val notifs: Int? = null,
            val blocks: Int = 0,
            val pauses: Int = 0,
            val pauseLeft: Int = 0,
            val limitHits: Int = 0,
            val snoozes: Int = 0,
            val focusS: Long = 0,
            val focusDone: Int = 0,
        )

        data class AppRow(
            val fgS: Long,
            val opens: Int,
            val notifs: Int,
        )

        data class StoredDay(
            val day: Long,
            val q: Int,
            val counters: Counters,
            val appNotifs: Map<String, Int> = emptyMap(),
        )

        data class Row(
            val result: DayResult,
            val q: Int,
            val counters: Counters,
            val apps: Map<String, AppRow>,
        )

        /**
         * Days from the first one starting at or after [firstEventMs] through the day
         * of [nowMs].
         */
        fun days(
            firstEventMs: Long,
            nowMs: Long,
            zones: ZoneSpans,
        ): List<Long> {
            val first =
                DayMath.dayOf(firstEventMs, zones).let {
                    // An event exactly at a day start counts that day; otherwise the partly
                    // covered first day is skipped. For example, a first event at 09:00 on day 10
                    // gives first day 11.
                    if (DayMath.dayStart(it, zones) == firstEventMs) it else it + 1
                }
            val last = DayMath.dayOf(nowMs, zones)
            /**
             * first exceeds last when the first event lies inside today after its start, giving no
             * days.
             */
            return if (first > last) {
                emptyList()
            } else {
                (first..last)
                    .toList()
            }
        }

        /**
         * Combines a fresh result with the stored day; returns null when the stored day
         * carries flag 0x20. Flag 0x40 of the stored day is kept.
         */
        fun merge(
            old: StoredDay?,
            fresh: DayResult,
        ): Row? {
            // A stored day with flag 0x20 is never replaced.
            if (old != null && old.q and DayQuality.RESTORED != 0) return null
            // Only flag 0x40 survives from the stored day; all other flags come from the fresh
            // result.
            val q = fresh.q or ((old?.q ?: 0) and DayQuality.NOTIF_PARTIAL)
            val apps =
                fresh.apps
                    .mapValuesTo(TreeMap()) { (p, a) -> AppRow(a.fgS, a.opens, old?.appNotifs?.get(p) ?: 0) }
            old?.appNotifs?.forEach { (p, n) -> if (p !in apps && n > 0) apps[p] = AppRow(0, 0, n) }
            return Row(
                fresh,
                q,
                old?.counters ?: Counters(),
                apps.filterValues { it.fgS > 0 || it.opens > 0 || it.notifs > 0 },
            )
        }
    }
}
