package com.beltavex.app.usage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import com.beltavex.app.Prefs
import com.beltavex.app.account.Consent
import com.beltavex.app.config.ActiveConfig
import com.beltavex.app.core.Carry
import com.beltavex.app.core.ClockRef
import com.beltavex.app.core.DayMath
import com.beltavex.app.core.DayQuality
import com.beltavex.app.core.DayResult
import com.beltavex.app.core.Ev
import com.beltavex.app.core.GoalSuggester
import com.beltavex.app.core.HealthScore
import com.beltavex.app.core.NotifRule
import com.beltavex.app.core.RollupConfig
import com.beltavex.app.core.RollupResult
import com.beltavex.app.core.Schedule
import com.beltavex.app.core.ScheduleMath
import com.beltavex.app.core.UsageRollup
import com.beltavex.app.core.ZoneSpans
import com.beltavex.app.data.Counters
import com.beltavex.app.data.Db
import com.beltavex.app.data.Kv
import com.beltavex.app.data.Retention
import com.beltavex.app.data.UsageRepo
import com.beltavex.app.data.longOf
import com.beltavex.app.enforce.ZenController
import com.beltavex.app.jobs.Jobs
import com.beltavex.app.notify.Reports
import java.time.DateTimeException
import java.time.ZoneId
import java.util.TreeSet
import java.util.concurrent.locks.ReentrantLock

/**
 * Runs the rollup ([UsageRollup.run]) against collected usage events and writes days.
 *
 * May be invoked on the writer thread ([refreshSoon]) — any re-entrant call sees
 * the lock held and defers via the [again] flag, so work is never lost.
 */
object RollupRunner {
    const val RECENT_MS = 3 * DayMath.DAY_MS     // days starting this recently count as covered by the event query
    const val EVENT_WINDOW_MS = 10 * DayMath.DAY_MS
    const val EVENT_WINDOW_DAYS = 10L
    const val DEBOUNCE_MS = 60_000L
    private const val LOOKBACK_MS = DayMath.DAY_MS
    private const val BEDTIME_KEPT_MAX_S = 600L

    private val lock = ReentrantLock()
    /**
     * A value of 0 means no run yet in this process. The elapsed clock is unaffected by wall-clock
     * changes.
     */
    @Volatile private var lastRunElapsed = 0L        // recency for the debounce
    @Volatile private var again = false              // re-entrant call seen → run another pass
    @Volatile private var collectScheduled = false   // one-shot guard for scheduleCollect
    private val main: Handler by lazy { Handler(Looper.getMainLooper()) }   // onDone callbacks

    /**
     * COLLECT: one full pass (reopen + prune), then the sync nudge, a WAL checkpoint
     * and the report hook. Zen state is resynced afterwards either way.
     */
    fun collect(context: Context) {
        val app = context.applicationContext
        try {
            // `force` skips the debounce, so null here means a writer-thread call was deferred to
            // the lock holder.
            run(app, Mode.COLLECT, true)?.let { out ->
                afterRun(app, out)
                Db.get(app).checkpoint()
                Reports.afterCollect(app)
            }
        } finally {
            // Zen state is resynced even when the pass throws.
            ZenController.resync(app)
        }
    }

    /**
     * REFRESH: one light pass, or a reopen pass when [reopen] is set. Takes the collect
     * job slot if not yet scheduled. Debounced unless [force].
     *
     * @return true if a pass ran; [refreshSoon]'s `onDone` reports this.
     */
    fun refresh(context: Context, force: Boolean = false, reopen: Boolean = false): Boolean {
        val app = context.applicationContext
        ensureCollectJob(app)
        val out = run(app, if (reopen) Mode.REOPEN else Mode.LIGHT, force)
            ?: return false
        afterRun(app, out)
        return true
    }

    /** Runs [refresh] on the writer queue, then calls [onDone] on the main thread with its result. */
    fun refreshSoon(
        context: Context, force: Boolean = false, reopen: Boolean = false,
        onDone: ((Boolean) -> Unit)? = null,
    ) {
        val app = context.applicationContext
        Db.writer.post {
            val ran = try {
                refresh(app, force, reopen)
            } catch (e: RuntimeException) {
                // Only RuntimeException is caught; any other Throwable skips `onDone`.
                false   // a failed pass counts as not run
            }
            if (onDone != null) main.post { onDone(ran) }
        }
    }

    /** @return true if a clock jump was detected and the jumped days were handled. */
    fun checkClock(context: Context): Boolean {
        val app = context.applicationContext
        val boot = bootCount(app)
        val goals = Prefs(app).goals
        return Db.get(app).write { db ->
            checkClock(db, System.currentTimeMillis(), SystemClock.elapsedRealtime(), boot, goals)
        }
    }

    /** Seeds `clock_ref` with the current wall clock, elapsed clock and boot count. */
    fun newBoot(context: Context) {
        val app = context.applicationContext
        val boot = bootCount(app)
        Db.get(app).write { db ->
            Kv.put(db, "clock_ref", ClockRef(System.currentTimeMillis(), SystemClock.elapsedRealtime(), boot).toJson())
        }
    }

    /** Logs the given time zone, or the system default when [tz] is missing or not a valid zone id. */
    fun logZone(context: Context, tz: String? = null): Boolean {
        // An empty or invalid zone id falls back to the system default.
        val zone = tz?.takeIf { isZoneId(it) } ?: ZoneId.systemDefault().id
        val app = context.applicationContext
        return Db.get(app).write { db ->
            UsageRepo.logZone(db, System.currentTimeMillis(), zone)
        }
    }

    private fun run(app: Context, mode: Mode, force: Boolean): Outcome? {
        val writerThread = Db.isWriterThread()
        var out: Outcome? = null
        var m = mode
        while (true) {
            // The writer thread must not block on itself: mark a re-run instead.
            if (writerThread) {
                // If this writer-thread call cannot take the lock, another thread holds it and is
                // inside its pass loop. Setting `again` makes that holder run one more pass
                // instead of this thread blocking on itself. On the first iteration `out` is still
                // null, so the caller sees "not run".
                if (!lock.tryLock()) { again = true; return out }
            } else lock.lock()
            try {
                // Debounce checked INSIDE the lock
                if (out == null && !force && recent()) return null
                do {
                    again = false
                    val next = pass(app, m)
                    // Outcomes are OR-ed, so a sync request from any pass survives.
                    out = out?.plus(next) ?: next
                    // Later passes in the same call stay LIGHT, so reopen and prune run at most
                    // once per call.
                    m = Mode.LIGHT   // reopen and prune only on the first pass
                } while (again)
                lastRunElapsed = SystemClock.elapsedRealtime()
            } finally { lock.unlock() }
            // `again` can be set after the inner loop has checked it and before the unlock.
            // Looping back re-takes the lock so that request still gets a pass. The debounce is
            // skipped because `out` is no longer null.
            if (!again) return out
        }
    }

    private fun recent(): Boolean {
        val last = lastRunElapsed
        return last != 0L && SystemClock.elapsedRealtime() - last < DEBOUNCE_MS
    }

    private fun afterRun(app: Context, out: Outcome) {
        if (out.sync && Consent.state(app).on) Jobs.syncSoon(app)
    }

    /** Take the collect slot if not yet scheduled in this process. */
    private fun ensureCollectJob(app: Context) {
        // If scheduling fails, the flag stays false and the next refresh tries again.
        if (!collectScheduled) collectScheduled = Jobs.scheduleCollect(app)
    }

    // ---- the pipeline -----------------------------------------------------------------

    /** Inputs are read outside the transaction; the pass itself runs in one Db.write. */
    private fun pass(app: Context, mode: Mode): Outcome {
        // Counters are flushed first so `foldCounters` sees them. Inputs are read before the
        // transaction so that reading them does not happen inside the write.
        Counters.flushNow(app)
        val inp = Inputs.read(app)
        return Db.get(app).write { db -> Pass(app, db, inp, mode).run() }
    }

    /** Detects a wall-clock jump within the same boot; if found, ensures the jumped days exist,
     *  marks open days partial and drops the carry. Always re-seeds `clock_ref`. */
    private fun checkClock(db: SQLiteDatabase, wall: Long, elapsed: Long, boot: Int, goals: GoalSuggester.Goals): Boolean {
        val ref = ClockRef.parse(Kv.get(db, "clock_ref"))
        // A jump only counts within the same boot and while the elapsed clock has not gone
        // backwards. A reboot resets the elapsed clock, which makes a cross-boot comparison
        // meaningless.
        val jumped = ref != null && ref.boot == boot && elapsed >= ref.elapsed && ref.jumped(wall, elapsed, boot)
        if (ref != null && jumped) {
            val spans = UsageRepo.zones(db, wall)
            val floorDay = Kv.getLong(db, "rollup_floor_day") ?: Long.MIN_VALUE
            // The expected wall time is the reference wall plus the elapsed time since then. For
            // example, a reference of 10:00 taken 2 h of elapsed time ago gives 12:00; if the wall
            // clock now reads two days later, those days are filled in.
            val range = jumpDays(ref.wall + (elapsed - ref.elapsed), wall, spans, floorDay)
            for (d in range) {
                // The zone is taken at the day's last millisecond, or just before `wall` for
                // today, so each day uses the zone in force at its end.
                val zone = spans.zoneAt(minOf(DayMath.dayStart(d + 1L, spans), wall) - 1L)
                UsageRepo.ensureDay(db, d, zone.id, goals, wall)
            }
            UsageRepo.markOpenDaysPartial(db)
            Kv.delete(db, "rollup_carry")
        }
        // The reference is re-seeded even without a jump, so the next check measures only from
        // this point.
        Kv.put(db, "clock_ref", ClockRef(wall, elapsed, boot).toJson())
        return jumped
    }

    /** Days between the expected and the actual wall clock, only when the clock jumped forward
     *  by at most [EVENT_WINDOW_DAYS] days; never before [floorDay]. */
    internal fun jumpDays(expectedWall: Long, wall: Long, zones: ZoneSpans, floorDay: Long): LongRange {
        val today = DayMath.dayOf(wall, zones)
        val expectedDay = DayMath.dayOf(expectedWall, zones)
        // Only today is kept when the clock went backwards or ahead by more than 10 days. For
        // example, expected day 100 and today 103 gives 100..103; expected day 100 and today 115
        // gives 115..115.
        val from = if (wall <= expectedWall || today - expectedDay > EVENT_WINDOW_DAYS) today else expectedDay
        // If `floorDay` is after today, the range is empty.
        return LongRange(maxOf(from, floorDay), today)
    }

    private fun bootCount(context: Context): Int = try {
        // A missing setting or a failed read both give -1.
        Settings.Global.getInt(context.contentResolver, "boot_count", -1)
    } catch (e: RuntimeException) {
        -1
    }

    private fun isZoneId(id: String): Boolean {
        if (id.isNotEmpty()) {
            try {
                ZoneId.of(id)
                return true
            } catch (e: DateTimeException) {
            }
        }
        return false
    }

    private class Inputs(
        val access: Boolean,
        val goals: GoalSuggester.Goals,
        val bedtime: Schedule?,
        val config: ActiveConfig.Snapshot,
        val excluded: Set<String>,
        val boot: Int,
        val listenerOn: Boolean,
        val listenerBound: Boolean,
    ) {
        companion object {
            fun read(app: Context): Inputs {
                val prefs = Prefs(app)
                val snap = ActiveConfig.current(app)
                return Inputs(
                    access = UsageAccess.granted(app),
                    goals = prefs.goals,
                    bedtime = if (prefs.sleepEnabled) Schedule(
                        prefs.sleepStart.coerceIn(0, 1439),
                        prefs.sleepEnd.coerceIn(0, 1439),
                        prefs.sleepDays and ScheduleMath.ALL_DAYS,
                    ) else null,
                    config = snap,
                    excluded = AppCatalog.excluded(app, snap),
                    boot = bootCount(app),
                    listenerOn = NotificationCounter.isEnabled(app),
                    listenerBound = NotificationCounter.connected,
                )
            }
        }
    }

    /** [reopen]: reconsider recently sealed days that may be recomputed; [prune]: run retention. */
    private enum class Mode(val reopen: Boolean, val prune: Boolean) {
        COLLECT(reopen = true, prune = true),
        REOPEN(reopen = true, prune = false),
        LIGHT(reopen = false, prune = false),
    }

    /** What a pass changed: [sync] = a day was sealed or its hash changed. */
    private class Outcome(val sync: Boolean) {
        operator fun plus(o: Outcome) = Outcome(sync || o.sync)
    }

    /** One rollup pass; everything it writes happens inside the caller's Db.write. */
    private class Pass(
        val app: Context,
        val db: SQLiteDatabase,
        val inp: Inputs,
        val mode: Mode,
    ) {
        private val now = System.currentTimeMillis()
        private val elapsed = SystemClock.elapsedRealtime()
        private lateinit var zones: ZoneSpans
        private var floor = Long.MIN_VALUE             // rollup floor day
        private var notifOnSince: Long? = null
        private var connectedNow = false               // derived in run()
        private val touchedPkgs = HashSet<String>()
        private var sync = false

        fun run(): Outcome {
            // The current zone is logged before the spans are read, so `zones` already covers
            // `now`. `checkClock` runs before the floor and carry are read because it may drop
            // `rollup_carry`.
            UsageRepo.logZone(db, now, ZoneId.systemDefault().id)
            zones = UsageRepo.zones(db, now)
            RollupRunner.checkClock(db, now, elapsed, inp.boot, inp.goals)
            floor = Kv.getLong(db, "rollup_floor_day") ?: Long.MIN_VALUE
            notifOnSince = Kv.getLong(db, "notif_on_since_ms")
            val lastListener = UsageRepo.listenerLog(db, Long.MAX_VALUE, Long.MAX_VALUE).lastOrNull()
            // A missing listener log entry counts as connected; only a logged `false` means
            // disconnected.
            connectedNow = inp.listenerOn && lastListener?.second != false
            relogListener()
            val today = DayMath.dayOf(now, zones)
            if (inp.access) withAccess(today) else withoutAccess(today)
            if (mode.prune) Retention.prune(db, now)
            return Outcome(sync)
        }

        /** No usage access: fold counters into open days and seal them by age alone. */
        private fun withoutAccess(today: Long) {
            for (d in UsageRepo.openDays(db)) {
                if (d > today) continue
                val stored = UsageRepo.record(db, d)
                // Days with bit 0x20 in `q` are never touched by a pass. `write` and
                // `reopenCandidates` skip them as well.
                if (stored == null || (stored.q and DayQuality.RESTORED) != 0) continue
                val start = DayMath.dayStart(d, zones)
                val next = DayMath.dayStart(d + 1, zones)
                UsageRepo.foldCounters(db, d, start, next, now)
                notifCoverage(d, start, next)
                val decision = when {
                    !due(d) -> UsageRollup.Seal.OPEN
                    // Inside the event window and at or above the floor, a due day waits open
                    // unless bit 2 of `q` is set. Older due days are deleted when empty, otherwise
                    // sealed partial.
                    d >= floor && start >= now - EVENT_WINDOW_MS ->
                        if ((stored.q and DayQuality.APPROX) != 0) UsageRollup.Seal.SEAL else UsageRollup.Seal.OPEN
                    isEmpty(d) -> UsageRollup.Seal.DELETE
                    else -> UsageRollup.Seal.SEAL_PARTIAL
                }
                finish(d, decision, false)
            }
        }

        private fun withAccess(today: Long) {
            val openDays = UsageRepo.openDays(db).filter { it <= today }
            val backfill = Kv.get(db, "backfill_done") == null
            // Reopening only starts once the first backfill has been marked done.
            val reopenDays: List<Long> = if (mode.reopen && !backfill) reopenCandidates(today) else emptyList()
            val dates = TreeSet<Long>()
            for (d in openDays) if (d >= floor) dates.add(d)
            if (today >= floor) dates.add(today)
            dates.addAll(reopenDays)
            val dateStart = dates.firstOrNull()?.let { DayMath.dayStart(it, zones) } ?: now
            // Events are fetched from one extra day before the first date, so activity that began
            // before midnight is seen.
            var fromMs = dateStart - LOOKBACK_MS
            // The first backfill reaches back at least the whole event window.
            if (backfill) fromMs = minOf(fromMs, now - EVENT_WINDOW_MS)
            val raw = UsageCollector(app).query(fromMs, now)
                ?: return                          // provider unavailable
            val firstRawMs = raw.minOfOrNull(Ev::t)

            // Below API 28 the raw events are merged with the app's own screen log.
            val screenEvents = if (Build.VERSION.SDK_INT < 28) {
                UsageRollup.merge(raw, UsageRepo.screenLog(db, fromMs, now))
            } else raw

            val backfillDaySet = if (backfill && firstRawMs != null) {
                UsageRollup.Backfill.days(firstRawMs, now, zones).filter { it >= floor }
            } else emptyList()

            // The rollup starts at the first day whose events are fully covered; open days
            // before it are only folded and sealed.
            val candidates = TreeSet<Long>(dates)
            candidates.addAll(backfillDaySet)
            val firstCovered = candidates.firstOrNull { covered(it, firstRawMs) }
            // Open days before the first covered day, or all of them if none is covered, are only
            // folded and sealed, never recomputed. This includes days below the floor.
            val uncovered = openDays.filter { firstCovered == null || it < firstCovered }

            val results = HashMap<Long, DayResult>()    // rollup output by day that was written
            val sealedDays = HashSet<Long>()
            val lastDueEnd: Long?
            val rollup: RollupResult?
            if (firstCovered != null) {
                // The window is every day from `firstCovered` through today, including days that
                // were not candidates.
                val window = (firstCovered..today).toList()
                val start = DayMath.dayStart(firstCovered, zones)
                // A stored carry is used only if it was saved for exactly this start; otherwise
                // the rollup starts without one.
                val carry = Carry.parse(Kv.get(db, "rollup_carry"))?.takeIf { it.atMs == start }
                // This is the end of the last due day in the window, or null when no day there is
                // due yet.
                lastDueEnd = window.lastOrNull { due(it) }?.let { DayMath.dayStart(it + 1L, zones) }
                val config = RollupConfig(
                    inp.excluded,
                    AppCatalog.socialSet(app, db, packagesOf(screenEvents), inp.config),
                    { d: Long -> ScheduleMath.nightWindow(d, zones, inp.bedtime) },
                    inp.config.openGapS.coerceIn(10, 600),
                    Build.VERSION.SDK_INT,
                    now,
                )
                rollup = UsageRollup.run(
                    screenEvents, window, config, zones, start - LOOKBACK_MS, carry,
                    { d: Long -> UsageRepo.nightNextS(db, d) },
                    lastDueEnd,
                )
                val backfillSet = backfillDaySet.toHashSet()
                val reopenSet = reopenDays.toHashSet()
                for (r in rollup.days) {
                    when (write(r, today, backfillSet, reopenSet)) {
                        Written.NO -> {}
                        Written.OPEN -> results[r.day] = r
                        Written.SEALED -> {
                            results[r.day] = r
                            sealedDays.add(r.day)
                        }
                    }
                }
            } else {
                lastDueEnd = null
                rollup = null
            }

            val finishDays = TreeSet<Long>(results.keys)
            finishDays.addAll(uncovered)
            for (d in finishDays) {
                val r = results[d]
                val wasSealed = sealedDays.contains(d)
                val start = DayMath.dayStart(d, zones)
                val next = DayMath.dayStart(d + 1L, zones)
                // Days sealed by this write were already complete, so their counters are not
                // folded a second time.
                if (!wasSealed) {
                    UsageRepo.foldCounters(db, d, start, next, now)
                    notifCoverage(d, start, next)
                }
                if (r != null) UsageRepo.setBedtimeKept(db, d, bedtimeKept(d, r))
                val seal = when {
                    wasSealed -> UsageRollup.Seal.SEAL
                    r != null -> UsageRollup.seal(d, zones, now, start, false)
                    else -> UsageRollup.seal(d, zones, now, null, due(d) && isEmpty(d))
                }
                finish(d, seal, wasSealed)
            }
            // The carry is stored or cleared only when a rollup ran with a due day; otherwise the
            // previous carry stays untouched.
            if (rollup != null && lastDueEnd != null) {
                val carry = rollup.carry
                if (carry != null) Kv.put(db, "rollup_carry", carry.toJson())
                else Kv.delete(db, "rollup_carry")
            }
            if (backfill) Kv.put(db, "backfill_done", "1")
            Kv.put(db, "rollup_last_ms", now)
            if (touchedPkgs.isNotEmpty()) AppCatalog.refresh(app, db, touchedPkgs, inp.config)
        }

        /** Write one rollup output. A complete day is only rewritten when it is flagged
         *  for merge and is a backfill or reopen day; a new past day needs activity. */
        private fun write(r: DayResult, today: Long, backfill: Set<Long>, reopen: Set<Long>): Written {
            val day = r.day
            val existing = UsageRepo.record(db, day)
            if (existing != null && (existing.q and DayQuality.RESTORED) != 0) return Written.NO
            // Merge applies when `q` has bit 0x02 or 0x10 set.
            val merge = existing != null && (existing.q and 0x12) != 0
            if (existing != null && existing.complete) {
                // A complete day is rewritten only when it is flagged for merge and is a backfill
                // or reopen day.
                if (!merge || (!backfill.contains(day) && !reopen.contains(day))) return Written.NO
            } else if (existing == null && day != today && !hasActivity(r)) {
                return Written.NO
            }
            // The zone is taken at the day's last millisecond.
            val zoneName = zones.zoneAt(r.endMs - 1L).id

            if (merge) {
                val merged = UsageRollup.Backfill.merge(
                    UsageRepo.storedDay(db, day), r,
                ) ?: return Written.NO
                UsageRepo.putBackfill(db, merged, zoneName, inp.goals, now)
            } else {
                // This keeps bit 1 (added on a partial seal) and bit 64 (added on partial
                // notification coverage), which a freshly computed `q` would drop.
                val flags = (existing?.q ?: 0) and 0x41
                val q = r.q or flags
                UsageRepo.putComputed(db, r, q, zoneName, inp.goals, now)
                UsageRepo.putApps(db, day, r.apps)
                UsageRepo.putHours(db, day, r.hours)
            }
            touchedPkgs.addAll(r.apps.keys)
            // SEALED means an already complete day was rewritten, so `finish` treats it as sealed
            // and does not fold or seal it again.
            return if (existing != null && existing.complete) Written.SEALED else Written.OPEN
        }

        private fun finish(d: Long, decision: UsageRollup.Seal, wasSealed: Boolean) {
            // A deleted day is neither scored nor rehashed.
            if (decision == UsageRollup.Seal.DELETE) {
                UsageRepo.deleteDay(db, d)
                return
            }
            if (decision == UsageRollup.Seal.SEAL_PARTIAL) UsageRepo.addQ(db, d, DayQuality.PARTIAL)
            // Already sealed days keep the goals they were sealed with.
            if (!wasSealed) UsageRepo.setGoals(db, d, inp.goals)
            score(d)
            // A day is sealed at most once; sealing requests a sync.
            if (!wasSealed && decision != UsageRollup.Seal.OPEN) {
                UsageRepo.seal(db, d, null)
                sync = true
            }
            // A changed hash also requests a sync, which covers rewrites of sealed days.
            if (UsageRepo.rehash(db, d)) sync = true
        }

        private fun score(d: Long) {
            val record = UsageRepo.record(db, d) ?: return
            val kind = if (ScheduleMath.nightWindow(d, zones, inp.bedtime).bedtime) "bedtime" else "default"
            val result = HealthScore.compute(
                HealthScore.Inputs(
                    record.screenS, record.goalScreenS, record.socialS, record.goalSocialS, record.unlocks,
                    record.goalUnlocks, record.nightS, record.longestFreeS, record.focusDone,
                    record.notifs, record.q, kind, record.focusS,
                )
            )
            if (result == null) {
                UsageRepo.setScore(db, d, null, null, null)
            } else {
                UsageRepo.setScore(db, d, result.score, HealthScore.VERSION, result.json)
            }
        }

        /** 1 if the bedtime night stayed short and no bedtime nudge was unlocked through, else 0;
         *  null when the night was not a bedtime night. */
        private fun bedtimeKept(d: Long, r: DayResult): Int? {
            if (!r.nightBedtime) return null
            val window = ScheduleMath.nightWindow(d, zones, inp.bedtime)
            // The night window can fall across two day rows, so both are searched, and the time
            // bounds keep only nudges inside the window.
            val unlocked = db.longOf(
                "SELECT COUNT(*) FROM nudge WHERE day IN (?, ?) AND kind = ? AND outcome = ? AND t_ms >= ? AND t_ms < ?",
                d - 1L, d, "bedtime", "unlocked", window.startMs, window.endMs,
            ) ?: 0L
            // A night of 600 s with no unlocked bedtime nudge counts as kept; 601 s does not.
            return if (r.nightS <= BEDTIME_KEPT_MAX_S && unlocked == 0L) 1 else 0
        }

        private fun notifCoverage(d: Long, start: Long, end: Long) {
            val since = notifOnSince ?: return
            when (NotifRule.dayAction(since, UsageRepo.listenerLog(db, start, end), start, end, now, inp.listenerOn, connectedNow)) {
                NotifRule.DayAction.SET_ZERO -> UsageRepo.setNotifsKnown(db, d)
                NotifRule.DayAction.PARTIAL -> UsageRepo.addQ(db, d, DayQuality.NOTIF_PARTIAL)
                NotifRule.DayAction.NONE -> {}
            }
        }

        private fun relogListener() {
            val last = db.longOf("SELECT MAX(t) FROM listener_log WHERE t <= ?", now)
            if (NotifRule.relog(inp.listenerBound, last, now)) Counters.listener(app, true, now)
        }

        /** Complete days inside the event window that are flagged for merge and may be recomputed. */
        private fun reopenCandidates(today: Long): List<Long> {
            // The range starts at the event window's first day, but never below the floor.
            val from = maxOf(DayMath.dayOf(now - EVENT_WINDOW_MS, zones), floor)
            if (from > today) return emptyList()
            return UsageRepo.records(db, from, today).filter {
                // The start check drops the first window day when it began before the window edge.
                it.complete && (it.q and DayQuality.RESTORED) == 0 && (it.q and 0x12) != 0 &&
                    DayMath.dayStart(it.day, zones) >= now - EVENT_WINDOW_MS
            }.map { it.day }
        }

        /** A day is covered when the fetched events reach back to its start, or it started within [RECENT_MS]. */
        private fun covered(d: Long, firstEvent: Long?): Boolean {
            if (d < floor) return false
            val start = DayMath.dayStart(d, zones)
            // For example, with events starting at day 5's start, day 5 is covered. Any day that
            // started within the last 3 days counts as covered even with no events.
            return (firstEvent != null && firstEvent <= start) || start >= now - RECENT_MS
        }

        /**
         * A day becomes due only once `now` reaches offset 180 of the following day, via
         * `DayMath.at`.
         */
        private fun due(d: Long): Boolean = now >= DayMath.at(d + 1L, 180, zones)

        private fun hasActivity(r: DayResult): Boolean =
            r.screenS > 0L || r.apps.isNotEmpty() || (r.unlocks ?: 0) > 0 || (r.screenOnS ?: 0L) > 0L ||
                r.nightS > 0L || (db.longOf("SELECT COUNT(*) FROM nudge WHERE day = ?", r.day) ?: 0L) > 0L

        private fun isEmpty(d: Long): Boolean {
            val record = UsageRepo.record(db, d) ?: return true
            // A day is empty only when every counter is zero, `longestFreeS` is null, and there
            // are no app rows or rule blocks.
            return record.screenS == 0L && (record.screenOnS ?: 0L) == 0L && record.socialS == 0L &&
                (record.unlocks ?: 0) == 0 && record.nightS == 0L && record.longestFreeS == null &&
                record.focusS == 0L && record.focusDone == 0 && (record.notifs ?: 0) == 0 &&
                record.blocks == 0 && record.pauses == 0 && record.pauseLeft == 0 && record.limitHits == 0 &&
                record.snoozes == 0 && UsageRepo.appRows(db, d).isEmpty() && UsageRepo.ruleBlocks(db, d).isEmpty()
        }

        private fun packagesOf(events: List<Ev>): Set<String> {
            val set = HashSet<String>()
            for (ev in events) {
                if (ev.pkg.isNotEmpty()) set.add(ev.pkg)
            }
            return set
        }

        private enum class Written {
            NO,
            OPEN,
            SEALED,
        }
    }
}
