package com.beltavex.app.core

internal class Pass(
    private val cfg: RollupConfig,
    private val zones: ZoneSpans,
    private val windowStart: Long,
    private val keep: ((String) -> Boolean)?,
    private val stream: List<Ev>,
    /** State carried over from an earlier pass, or null on a cold start. */
    restoredFrom: Carry?,
) {
    private val sdk = cfg.sdkInt
    private val lowSdk = sdk < 28
    // Per-event lookahead codes, only needed below SDK 28.
    private val nextRow = if (lowSdk) nextRows(stream) else ByteArray(0)

    // Spans where the trace is incomplete: clock regressions and capped opens.
    val partial = ArrayList<LongArray>()

    private var screen = Screen.UNKNOWN
    private var segStart = windowStart
    private val segs = ArrayList<Seg>()
    val unlocks = ArrayList<Unlock>()
    val keyguardEvents = ArrayList<Long>()
    val rows = ArrayList<Long>()
    private var tentative: Unlock? = null

    private val apps = HashMap<String, AppState>()
    val intervals = HashMap<String, ArrayList<LongArray>>()

    var carry: Carry? = null
    var idx = 0
    val opens = HashMap<Long, HashMap<String, Int>>()

    private var lastT: Long? = null
    private var latest: String? = null
    private var keyguard: Boolean? = null
    private var lastExitUnlocked: Long? = null
    /**
     * Clamped to 10..600 s: a setting of 5 gives 10_000 ms, 900 gives 600_000 ms.
     */
    private val gapMs = cfg.openGapS.coerceIn(UsageRollup.MIN_OPEN_GAP_S, UsageRollup.MAX_OPEN_GAP_S) * 1_000L
    private var pendingHidden = false
    private var pendingHiddenAt = 0L
    // Set when an open was capped without a row confirming it; such a pass yields no carry.
    private var provisional = false
    private var lastActivity = Long.MIN_VALUE
    private var lastRow: Long? = null
    private var lastHidden: Long? = null

    private var nextMidnight: Long = when {
        !lowSdk -> Long.MAX_VALUE
        restoredFrom != null -> {
            // The day start following the carried stamp's day.
            DayMath.dayStart(DayMath.dayOf(restoredFrom.atMs, zones) + 1, zones)
        }
        else -> {
            // The first day start at least a day after the window start.
            val fromStart = windowStart + DayMath.DAY_MS
            val day = DayMath.dayOf(fromStart, zones)
            val boundary = DayMath.dayStart(day, zones)
            // A window starting exactly at a day start gives the day start one day later; starting
            // mid-morning gives the day start after the next one.
            if (boundary >= fromStart) boundary else DayMath.dayStart(day + 1, zones)
        }
    }

    init {
        restoredFrom?.let { restore(it) }
    }

    fun allowed(): List<Iv> = segments(Screen.UNLOCKED, Screen.UNKNOWN)

    fun segments(vararg states: Screen): List<Iv> =
        Ivs.merge(segs.filter { it.s in states }
            .map { Iv(it.a, it.b) })

    private fun app(p: String): AppState = apps.getOrPut(p) { AppState() }

    private fun records(p: String): Boolean = keep?.invoke(p) ?: true

    private fun countable(p: String): Boolean = p.isNotEmpty() && p !in cfg.excluded

    /** Rebuilds the screen and app state from a carry. */
    private fun restore(c: Carry) {
        screen = when (c.screenOn) {
            null -> Screen.UNKNOWN
            false -> Screen.OFF
            true -> if (c.unlockedSince != null) Screen.UNLOCKED else Screen.LOCKED
        }
        // screen is UNLOCKED only when unlockedSince is set, so the !! holds; minOf keeps segStart
        // from passing atMs.
        segStart = if (screen == Screen.UNLOCKED) minOf(c.unlockedSince!!, c.atMs) else c.atMs
        keyguard = c.keyguard
        lastExitUnlocked = c.lastExitUnlocked
        for ((pkg, t) in c.seen) {
            // Entries older than a day before the carry are dropped, the same limit snapshot
            // applies.
            if (t >= c.atMs - DayMath.DAY_MS) {
                val state = app(pkg)
                state.seen = true
                state.seenAt = maxOf(state.seenAt, t)
            }
        }
        for ((pkg, o) in c.open) {
            val state = app(pkg)
            state.since = o.sinceMs
            state.acts.addAll(o.classes)
            // Keeps lastOwn from lying before the open's start.
            state.lastOwn = maxOf(o.lastOwnMs, o.sinceMs)
            state.superseded = o.superseded
            state.seen = true
        }
        for ((pkg, left) in c.left) {
            // Only for apps that are not open.
            val state = app(pkg)
            // Open apps are restored first, so an open entry wins over a left entry.
            if (state.since == null) {
                state.lastLeft = left.lastLeftMs
                state.offSince = left.offSince
                state.seen = true
            }
        }
        lastT = c.lastEventMs ?: c.atMs
        latest = c.top
        c.pendingHiddenMs?.let { h ->
            pendingHidden = h >= c.atMs - DayMath.DAY_MS
            pendingHiddenAt = h
        }
        if (lowSdk) {
            lastRow = c.lastRowMs
            lastHidden = c.lastHiddenMs
        }
    }

    /** The state a following pass continues from, or null while a provisional
     *  cap stands. */
    fun snapshot(at: Long): Carry? {
        // Caps and midnights up to at are applied before anything is copied.
        advance(at, staleAt(stream.getOrNull(idx), null))
        if (provisional) return null
        val open = LinkedHashMap<String, Carry.OpenApp>()
        val left = LinkedHashMap<String, Carry.LeftApp>()
        val seenMap = LinkedHashMap<String, Long>()
        // Sorted so the carry's maps have a fixed order.
        for (pkg in apps.keys.sorted()) {
            val state = apps.getValue(pkg)
            if (state.seen && state.seenAt >= at - DayMath.DAY_MS) seenMap[pkg] = state.seenAt
            val since = state.since
            if (since != null) {
                open[pkg] = Carry.OpenApp(
                    since, state.acts.toList(), state.lastOwn, state.superseded,
                )
            } else {
                // Recently left apps, so a quick return can rejoin the visit.
                val ended = state.lastLeft
                // Negative ages and ages over ten minutes are dropped.
                if (ended != null && (at - ended) in 0L..UsageRollup.LEFT_KEEP_MS) {
                    left[pkg] = Carry.LeftApp(ended, state.offSince)
                }
            }
        }
        return Carry(
            atMs = at,
            screenOn = when (screen) {
                Screen.OFF -> false
                Screen.LOCKED, Screen.UNLOCKED -> true
                Screen.UNKNOWN -> null
            },
            keyguard = keyguard,
            unlockedSince = if (screen == Screen.UNLOCKED) segStart else null,
            lastExitUnlocked = lastExitUnlocked,
            open = open,
            left = left,
            lastEventMs = lastT,
            top = latest,
            seen = seenMap,
            lastRowMs = lastRow,
            lastHiddenMs = lastHidden,
            pendingHiddenMs = if (pendingHidden) pendingHiddenAt else null,
        )
    }

    fun feed(e: Ev) {
        // A step back in time past the slack is treated as a new boot:
        // everything before it is settled first.
        val lastT = this.lastT
        // A step back of more than two seconds counts as a regression: with lastT at 10_000, an
        // event at 7_999 resets the pass, one at 8_000 does not.
        if (lastT != null && e.t < lastT - UsageRollup.BACKWARD_MS) {
            closeAll(lastT)
            leaveUnlocked(lastT)
            if (lastT > segStart) segs.add(Seg(segStart, lastT, screen))
            screen = Screen.UNKNOWN
            segStart = e.t
            keyguard = null
            tentative = null
            pendingHidden = false
            markOff()
            partial.add(longArrayOf(e.t, lastT))
            // Set directly because the maxOf at the end of feed would otherwise keep the later
            // pre-regression time.
            this.lastT = e.t
        } else {
            advance(e.t, staleAt(e, null))
        }
        val prev = this.lastT ?: e.t
        // The screen row seen before this event.
        val prevRow = lastRow
        if (lowSdk && UsageEvent.isScreen(e.type)) {
            rows.add(e.t)
            lastRow = maxOf(lastRow ?: e.t, e.t)
            if (e.type == UsageEvent.KEYGUARD_HIDDEN) {
                lastHidden = maxOf(lastHidden ?: e.t, e.t)
            }
        }
        when (e.type) {
            // activity resumed
            UsageEvent.ACTIVITY_RESUMED -> { contradicts(e); resumed(e) }
            // activity paused
            UsageEvent.ACTIVITY_PAUSED -> left(e, orphanAllowed = true)
            // user interaction
            UsageEvent.USER_INTERACTION -> if (countable(e.pkg)) {
                contradicts(e)
                val state = app(e.pkg)
                state.lastOwn = maxOf(state.lastOwn, e.t)
                state.superseded = false
            }
            // activity stopped
            UsageEvent.ACTIVITY_STOPPED -> left(e, orphanAllowed = false)
            // device shutdown
            UsageEvent.DEVICE_SHUTDOWN -> shutdown(e.t)
            // device startup
            UsageEvent.DEVICE_STARTUP -> startup(e.t, prev)
            // screen interactive
            UsageEvent.SCREEN_INTERACTIVE -> screenOn(e.t, prev, prevRow)
            // screen non-interactive
            UsageEvent.SCREEN_NON_INTERACTIVE -> screenOff(e.t, prev)
            // keyguard shown
            UsageEvent.KEYGUARD_SHOWN -> keyguardShown(e.t, prev)
            // keyguard hidden
            UsageEvent.KEYGUARD_HIDDEN -> keyguardHidden(e.t, prev)
        }
        this.lastT = maxOf(this.lastT ?: e.t, e.t)
    }

    fun finish(now: Long) {
        advance(now, staleAt(null, now))
        val awake = screen == Screen.LOCKED || screen == Screen.UNLOCKED
        for ((pkg, state) in apps) {
            val since = state.since ?: continue
            // With the screen on, the top app runs to now; the rest end at
            // their last own activity.
            if (awake && latest == pkg) close(pkg, state, now) else close(pkg, state, maxOf(since, state.lastOwn))
        }
        if (now > segStart) segs.add(Seg(segStart, now, screen))
    }

    /**
     * Moves the pass up to [t]: applies a stale point if it comes first,
     * crosses each midnight on the way, and caps opens at every stop.
     */
    private fun advance(t: Long, staleAt: Long?) {
        var stale = staleAt
        while (true) {
            val border = nextMidnight
            val s = stale
            // On a tie the stale point is applied before the midnight crossing.
            if (s != null && s <= t && s <= border) {
                caps(s, atStale = true)
                // A stale point whose next row code is 0 makes the whole pass provisional, so
                // snapshot yields no carry.
                if (nextRow[idx].toInt() == 0) provisional = true
                forget(s)
                stale = null
                continue
            }
            // A midnight exactly at t is crossed, not left for later.
            if (border > t) {
                caps(t)
                return
            }
            caps(border)
            // A day with no screen row of its own leaves the state unknown.
            val lastRow = this.lastRow
            // A day start with no screen row in the previous 24 hours resets the screen to
            // unknown.
            if (lastRow == null || lastRow < border - DayMath.DAY_MS) forget(border)
            nextMidnight = DayMath.dayStart(DayMath.dayOf(border, zones) + 1, zones)
        }
    }

    /** The time after which the current on-screen state is no longer trusted,
     *  if the gap to the next resume (or to [finishAt]) exceeds the horizon. */
    private fun staleAt(next: Ev?, finishAt: Long?): Long? {
        if (!lowSdk || screen != Screen.LOCKED && screen != Screen.UNLOCKED) return null
        val prev = lastT ?: return null
        val t = when {
            next != null -> {
                // Only a resume with a package can end a stale gap; any other next event yields no
                // stale point.
                if (next.type != UsageEvent.ACTIVITY_RESUMED || next.pkg.isEmpty()) return null
                next.t
            }
            finishAt != null -> finishAt
            else -> return null
        }
        // With lastT at 1_000_000 and the next resume two hours later, code 2 gives a four-hour
        // horizon and no stale point; any other code gives 2_800_000.
        val horizon = if (nextRow[idx].toInt() == 2) 14_400_000L else 1_800_000L
        return if (t - prev > horizon) prev + horizon else null
    }

    private fun forget(t: Long) {
        setState(Screen.UNKNOWN, t)
        keyguard = null
        pendingHidden = false
    }

    /** App activity proves the screen was on: an off state becomes unknown. */
    private fun contradicts(e: Ev) {
        if (lowSdk && countable(e.pkg)) {
            lastActivity = maxOf(lastActivity, e.t)
            if (screen == Screen.OFF) setState(Screen.UNKNOWN, e.t)
        }
    }

    private fun resumed(e: Ev) {
        val pkg = e.pkg
        if (pkg.isEmpty()) return
        // Every other open app without newer activity lost the foreground.
        for ((other, state) in apps) {
            // Apps with activity at or after this resume keep their open unflagged.
            if (other != pkg && state.since != null && state.lastOwn < e.t) {
                state.superseded = true
            }
        }
        // Set even for excluded packages, so in finish none of the opens runs to now.
        latest = pkg
        if (pkg in cfg.excluded) return
        val state = app(pkg)
        state.seen = true
        state.seenAt = maxOf(state.seenAt, e.t)
        state.acts.add(e.cls)
        state.lastOwn = maxOf(state.lastOwn, e.t)
        state.superseded = false
        if (state.since == null) {
            // A return within two seconds continues the previous visit.
            val lastLeft = state.lastLeft
            // A screen-off since leaving blocks the rejoin, however short the gap.
            if (lastLeft != null && e.t - lastLeft <= UsageRollup.SWITCH_MS && !state.offSince) {
                reopen(pkg, state)
            } else {
                state.since = e.t
                countOpen(pkg, state, e.t)
            }
        }
    }

    private fun left(e: Ev, orphanAllowed: Boolean) {
        val pkg = e.pkg
        if (pkg.isEmpty() || pkg in cfg.excluded) return
        val state = app(pkg)
        // A pause for an app never seen before started before the trace did.
        if (orphanAllowed && !state.seen && state.since == null) {
            state.since = orphanStart(e.t)
        }
        state.seen = true
        state.seenAt = maxOf(state.seenAt, e.t)
        state.acts.remove(e.cls)
        state.lastOwn = maxOf(state.lastOwn, e.t)
        state.superseded = false
        // The app closes only once no activity class remains open.
        if (state.acts.isEmpty() && state.since != null) close(pkg, state, e.t)
    }

    /** Start for an open with no resume: the start of the latest allowed
     *  segment, kept inside the window and not after [t]. */
    private fun orphanStart(t: Long): Long {
        val since = when (screen) {
            Screen.UNLOCKED, Screen.UNKNOWN -> segStart
            else -> lastAllowedStart()
        } ?: return t
        // A start before the window is raised to windowStart; a start after t is lowered to t.
        return minOf(maxOf(windowStart, since), t)
    }

    /** Start of the most recent unlocked or unknown segment. */
    private fun lastAllowedStart(): Long? {
        for (i in segs.indices.reversed()) {
            val s = segs[i]
            if (s.s == Screen.UNLOCKED || s.s == Screen.UNKNOWN) return s.a
        }
        return null
    }

    private fun countOpen(p: String, a: AppState, t: Long) {
        // Returns within the gap count as the same open.
        val left = a.lastLeft
        // With a 60 s gap, leaving at 100_000 and returning at 150_000 adds no open; a rejoin
        // through reopen never reaches here.
        if (left != null && t - left < gapMs && !a.offSince) return
        if (!records(p)) return
        val dayOpens = opens.getOrPut(DayMath.dayOf(t, zones)) { HashMap() }
        dayOpens[p] = (dayOpens[p] ?: 0) + 1
    }

    private fun close(p: String, a: AppState, t: Long) {
        val since = a.since ?: return
        // Zero-length or reversed visits and filtered packages add no interval.
        val recorded = t > since && records(p)
        if (recorded) {
            intervals.getOrPut(p) { ArrayList() }.add(longArrayOf(since, t))
        }
        // Tells reopen whether an interval exists to drop.
        a.lastRecorded = recorded
        a.lastClosedStart = since
        a.lastLeft = t
        a.offSince = false
        a.since = null
        a.acts.clear()
    }

    /** Undoes the last close: drops its interval if it is still the newest
     *  one and resumes the visit from its original start. */
    private fun reopen(p: String, a: AppState) {
        val ints = intervals[p]
        if (a.lastRecorded && ints != null && ints.isNotEmpty()) {
            val end = ints[ints.size - 1][1]
            val lastLeft = a.lastLeft
            // The interval is dropped only while it is still the newest one and ends where the
            // visit was left.
            if (lastLeft != null && end == lastLeft) ints.removeAt(ints.size - 1)
        }
        // Without a stored start, the visit resumes from where it was left.
        a.since = a.lastClosedStart ?: a.lastLeft
        a.lastRecorded = false
    }

    private fun closeAll(t: Long) {
        for ((pkg, state) in apps) {
            if (state.since != null) close(pkg, state, t)
        }
    }

    /** Marks every app as having been through a screen-off. */
    private fun markOff() {
        for (state in apps.values) state.offSince = true
    }

    /**
     * Closes opens that ran past a horizon after their last own activity.
     * From SDK 28 on only superseded opens are capped, at four hours. Below
     * it, an awake screen whose next row code is 2 allows four hours;
     * otherwise thirty minutes, and an awake cap with code 0 is provisional.
     */
    private fun caps(now: Long, atStale: Boolean = false) {
        for ((pkg, state) in apps) {
            if (state.since == null) continue
            if (!lowSdk) {
                // From SDK 28 on, only superseded opens are capped, four hours after their own
                // last activity; the cap is recorded as a zero-length partial span.
                val stampedEnd = state.lastOwn + UsageRollup.LOST_PAUSED_CAP_MS
                if (state.superseded && now > stampedEnd) {
                    close(pkg, state, stampedEnd)
                    partial.add(longArrayOf(stampedEnd, stampedEnd))
                }
                continue
            }
            val awake = screen == Screen.LOCKED || screen == Screen.UNLOCKED
            val next = nextRow[idx].toInt()
            if (!awake || next != 2) {
                val end = state.lastOwn + 1_800_000L
                // At a stale point an end exactly equal to it also closes: lastOwn + 1_800_000 ==
                // now caps the open.
                if (now > end || atStale && now == end) {
                    close(pkg, state, end)
                    // An awake cap whose next row code is 0 is not confirmed, so the pass is
                    // marked provisional.
                    if (awake && next == 0) provisional = true
                }
            } else {
                val end = state.lastOwn + 14_400_000L
                if (now > end || atStale && now == end) {
                    close(pkg, state, end)
                    partial.add(longArrayOf(end, end))
                }
            }
        }
    }

    private fun setState(s: Screen, t: Long) {
        if (s == screen) return
        // Zero-length segments are skipped; any state change drops a tentative unlock.
        if (t > segStart) segs.add(Seg(segStart, t, screen))
        segStart = t
        screen = s
        tentative = null
    }

    /** Settles UNKNOWN into [asState]: the part before the estimated change
     *  stays unknown, the rest up to [t] becomes [asState]. */
    private fun settle(asState: Screen, t: Long, prev: Long) {
        if (screen != Screen.UNKNOWN) return
        val bound = when {
            !lowSdk -> segStart
            asState == Screen.OFF -> maxOf(segStart, prev)
            asState == Screen.LOCKED ->
                maxOf(segStart, maxOf(t - 1_800_000L, lastActivity))
            else -> maxOf(segStart, t - 1_800_000L)
        }.coerceAtMost(t)
        if (bound > segStart) segs.add(Seg(segStart, bound, Screen.UNKNOWN))
        if (t > bound) segs.add(Seg(bound, t, asState))
        segStart = t
        screen = asState
    }

    private fun enterUnlocked(t: Long, viaKeyguard: Boolean) {
        // Flags an unlock within two seconds of last leaving the unlocked state.
        unlocks.add(Unlock(t, viaKeyguard, lastExitUnlocked?.let { t - it <= UsageRollup.FLICKER_MS } == true))
        setState(Screen.UNLOCKED, t)
    }

    private fun leaveUnlocked(t: Long) { if (screen == Screen.UNLOCKED) lastExitUnlocked = t }

    private fun screenOn(t: Long, prev: Long, prevRow: Long?) {
        // Below SDK 28, a wake within five seconds of the previous screen row
        // does not trust the remembered keyguard state.
        val tightAfterBlack = lowSdk && keyguard == true &&
            (screen == Screen.OFF || screen == Screen.UNKNOWN) &&
            prevRow != null && t - prevRow < UsageRollup.LOCK_DELAY_MS
        when (screen) {
            Screen.OFF -> {}
            // A missed screen-off: everything ends at the previous event.
            Screen.LOCKED, Screen.UNLOCKED -> { closeAll(prev); leaveUnlocked(prev); setState(Screen.OFF, prev); markOff(); keyguard = null }
            Screen.UNKNOWN -> {
                // Only at exactly SDK 28, a wake more than thirty minutes after the previous event
                // ends every open at that event.
                if (sdk == 28 && t - prev > UsageRollup.API28_GAP_MS) { closeAll(prev); markOff() }
                settle(Screen.OFF, t, prev)
            }
        }
        if (tightAfterBlack) keyguard = null
        // With the keyguard up the wake is locked; otherwise it unlocks, and
        // without a known keyguard state the unlock stays tentative.
        if (keyguard == true) {
            setState(Screen.LOCKED, t)
        } else {
            enterUnlocked(t, viaKeyguard = pendingHidden)
            // Set after enterUnlocked because setState clears tentative.
            if (keyguard == null) tentative = unlocks.last()
        }
        pendingHidden = false
    }

    private fun screenOff(t: Long, prev: Long) {
        // Unknown time before the off is settled as unlocked; opens close before the state turns
        // OFF.
        settle(Screen.UNLOCKED, t, prev); closeAll(t); leaveUnlocked(t); setState(Screen.OFF, t)
        markOff()
        // Below SDK 28, assume the keyguard comes up if a keyguard-hidden
        // row was seen within the last day.
        if (lowSdk) {
            // Below SDK 28 the keyguard is assumed up only if a dismissal row was seen within the
            // last day.
            keyguard = if ((lastHidden ?: Long.MIN_VALUE) >= t - DayMath.DAY_MS) true else null
        }
        pendingHidden = false
    }

    private fun keyguardShown(t: Long, prev: Long) {
        keyguardEvents.add(t)
        settle(Screen.UNLOCKED, t, prev)
        closeAll(t)
        keyguard = true
        if (screen == Screen.UNLOCKED) {
            leaveUnlocked(t)
            setState(Screen.LOCKED, t)
        }
        pendingHidden = false
    }

    /** A keyguard dismissal. If the current unlock was only assumed, it is
     *  replaced: the time since the last activity becomes locked and the
     *  unlock is recorded here instead. */
    private fun keyguardHidden(t: Long, prev: Long) {
        keyguardEvents.add(t)
        if (screen == Screen.UNLOCKED && keyguard == null) {
            tentative?.let { unlocks.remove(it) }
            this.tentative = null
            // Time up to the last app activity stays unlocked; from there to t becomes locked.
            val bound = if (!lowSdk) segStart
                else maxOf(segStart, lastActivity).coerceAtMost(t)
            if (bound > segStart) segs.add(Seg(segStart, bound, Screen.UNLOCKED))
            if (t > bound) segs.add(Seg(bound, t, Screen.LOCKED))
            // The screen stays UNLOCKED; only the segment start moves to the dismissal.
            segStart = t
            keyguard = false
            unlocks.add(Unlock(t, true, lastExitUnlocked?.let { t - it <= UsageRollup.FLICKER_MS } == true))
            return
        }
        settle(Screen.LOCKED, t, prev)
        keyguard = false
        when (screen) {
            // Remembered until the next screen-on.
            Screen.OFF -> { pendingHidden = true; pendingHiddenAt = t }
            Screen.LOCKED -> enterUnlocked(t, viaKeyguard = true)
            else -> {}
        }
    }

    private fun shutdown(t: Long) {
        closeAll(t); leaveUnlocked(t); setState(Screen.OFF, t); markOff()
        keyguard = null; pendingHidden = false
    }

    /** A boot: everything ends at the previous event, the time until the
     *  boot counts as off, and the screen state is unknown after it. */
    private fun startup(t: Long, prev: Long) {
        // The time from the previous event to the boot is added as off; after it the state is
        // unknown.
        closeAll(prev); leaveUnlocked(prev); setState(Screen.OFF, prev); markOff()
        if (t > segStart) segs.add(Seg(segStart, t, screen))
        screen = Screen.UNKNOWN
        segStart = t
        keyguard = null; pendingHidden = false
    }
}
