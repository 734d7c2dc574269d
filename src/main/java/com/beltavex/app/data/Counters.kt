package com.beltavex.app.data

import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.os.SystemClock
import com.beltavex.app.Prefs
import com.beltavex.app.core.DayMath
import com.beltavex.app.core.DayQuality
import java.time.ZoneId

/**
 * Event sink. Foreground and service callbacks report facts here;
 * everything is coalesced and written in one Db transaction on the
 * writer thread.
 *
 * Facts wait in memory until a flush, so a hard kill before one loses
 * them.
 */
object Counters {
    // Coalescing windows. A queue of MAX_PENDING facts flushes at once.
    const val FLUSH_MS = 30_000L
    const val APPROX_FLUSH_MS = 60_000L
    const val MAX_PENDING = 20

    // Nudge kinds. Repo queries filter by kind.
    const val KIND_FEED = "feed"
    const val KIND_BEDTIME = "bedtime"
    const val KIND_APP_LIMIT = "app_limit"
    const val KIND_CAT_LIMIT = "cat_limit"
    const val KIND_SOCIAL_LIMIT = "social_limit"
    const val KIND_BREAK = "break"
    const val KIND_ADULT = "adult"
    const val KIND_FOCUS = "focus"
    const val KIND_PAUSE = "pause"

    // Outcome of the nudge behind a row.
    const val OUTCOME_CLOSED = "closed"
    const val OUTCOME_KEPT_GOING = "kept_going"
    const val OUTCOME_ENDED_FOCUS = "ended_focus"
    const val OUTCOME_UNLOCKED = "unlocked"
    const val OUTCOME_SNOOZED = "snoozed"
    const val OUTCOME_BREAK = "break"
    const val OUTCOME_LEFT = "left"

    // Screen event types stored in screen_log.
    const val SCREEN_ON = 15
    const val SCREEN_OFF = 16
    const val USER_PRESENT = 18

    private val lock = Any()

    @Volatile
    private var appContext: Context? = null
    private var pending: ArrayList<Op> = ArrayList()

    /** The batch being written right now, still counted by pendingBlocks
     *  until the write ends. Only ever read or written under lock. */
    private var inFlight: List<Op> = emptyList()
    private var flushAt = Long.MAX_VALUE
    private val flushTask = Runnable { flushOnWriter() }

    // --- facts ---------------------------------------------------------

    fun nudge(
        context: Context,
        kind: String,
        pkg: String?,
        rule: String? = null,
        outcome: String? = null,
        tMs: Long = System.currentTimeMillis(),
    ) = add(context, NudgeOp(tMs, kind, pkg, rule, outcome), FLUSH_MS)

    /** Patches the outcome of the most recent `kind` row that has none,
     *  optionally scoped to `pkg`. */
    fun outcome(context: Context, kind: String, pkg: String?, outcome: String) =
        add(context, OutcomeOp(System.currentTimeMillis(), kind, pkg, outcome), FLUSH_MS)

    fun feedBlock(context: Context, rule: String, pkg: String?) =
        nudge(context, KIND_FEED, pkg, rule, OUTCOME_CLOSED)

    fun adultBlock(context: Context, pkg: String?) =
        nudge(context, KIND_ADULT, pkg)

    fun notification(context: Context, pkg: String, tMs: Long = System.currentTimeMillis()) =
        add(context, NotifOp(tMs, pkg), FLUSH_MS)

    fun listener(context: Context, connected: Boolean, tMs: Long = System.currentTimeMillis()) =
        add(context, ListenerOp(tMs, connected), FLUSH_MS)

    fun screen(context: Context, type: Int, tMs: Long = System.currentTimeMillis()) =
        add(context, ScreenOp(tMs, type), FLUSH_MS)

    /** One estimated foreground span of `pkg` from `fromMs` to `toMs`;
     *  empty spans are dropped. */
    fun approxUsage(context: Context, pkg: String, fromMs: Long, toMs: Long, social: Boolean) {
        // ApproxOp stores toMs as its time, so an empty or reversed span would have no meaning.
        if (toMs <= fromMs) return
        add(context, ApproxOp(toMs, pkg, fromMs, social), APPROX_FLUSH_MS)
    }

    /** One estimated foreground open of `pkg`. */
    fun approxOpen(context: Context, pkg: String, tMs: Long = System.currentTimeMillis()) =
        add(context, ApproxOpenOp(tMs, pkg), APPROX_FLUSH_MS)

    // --- writing -------------------------------------------------------

    /** Schedules an immediate flush on the writer thread. */
    fun flush(context: Context) {
        remember(context)
        schedule(SystemClock.uptimeMillis())
    }

    /** Runs a flush on the writer thread without going through the schedule. */
    fun flushNow(context: Context) {
        remember(context)
        // Leaves flushAt and any posted flushTask alone; if that task runs later it finds pending
        // empty and returns.
        Db.onWriter { flushOnWriter() }
    }

    /** Unwritten feed and adult blocks (queued and in flight), optionally
     *  only those at or after `sinceMs`. */
    fun pendingBlocks(sinceMs: Long = Long.MIN_VALUE): Int = synchronized(lock) {
        // With the default sinceMs every queued or in-flight block counts.
        fun Op.isBlock() = this is NudgeOp &&
            (kind == KIND_FEED || kind == KIND_ADULT) && t >= sinceMs
        pending.count { it.isBlock() } + inFlight.count { it.isBlock() }
    }

    /** Drops queued facts without writing them. */
    internal fun discardPending() {
        synchronized(lock) {
            pending = ArrayList()
            flushAt = Long.MAX_VALUE
            // Inside the lock, so a fact added right after still gets its flush posted. inFlight is
            // untouched, so a write already under way still completes.
            Db.writer.removeCallbacks(flushTask)
        }
    }

    private fun remember(context: Context) {
        // The first caller's application context is kept for the life of the process.
        if (appContext == null) appContext = context.applicationContext
    }

    private fun add(context: Context, op: Op, delayMs: Long) {
        remember(context)
        val now = SystemClock.uptimeMillis()
        synchronized(lock) {
            pending.add(op)
            // Reaching MAX_PENDING asks for "now", which schedule always accepts because it is
            // earlier than any set deadline.
            schedule(if (pending.size >= MAX_PENDING) now else now + delayMs)
        }
    }

    /**
     * Only ever moves the pending flush earlier: a later due time is ignored while one is already
     * set, so the earliest deadline of any queued fact wins. flushOnWriter resets flushAt to
     * Long.MAX_VALUE, which lets the next add schedule again.
     */
    private fun schedule(due: Long) = synchronized(lock) {
        if (due >= flushAt) return@synchronized
        flushAt = due
        Db.writer.removeCallbacks(flushTask)
        Db.writer.postAtTime(flushTask, due)
    }

    /** Runs on the Db writer thread. */
    private fun flushOnWriter() {
        // Without a remembered context nothing is written, and pending is kept for a later flush.
        val ctx = appContext ?: return
        // Claimed before the transaction; pendingBlocks still counts it
        // as in flight until the write ends.
        val batch = synchronized(lock) {
            flushAt = Long.MAX_VALUE
            if (pending.isEmpty()) return@synchronized null
            // Swaps in a fresh list so facts added during the write queue for the next batch
            // instead of joining this one.
            pending.also { pending = ArrayList(); inFlight = it }
        } ?: return
        try {
            Db.get(ctx).write { db -> writeOps(ctx, db, batch) }
        } catch (e: SQLException) {
            // A failed transaction drops the batch.
        } finally {
            // Cleared on every exit, including a dropped batch or an exception other than
            // SQLException, so pendingBlocks never keeps counting a finished write.
            synchronized(lock) { inFlight = emptyList() }
        }
    }

    private fun writeOps(context: Context, db: SQLiteDatabase, ops: List<Op>) {
        // One wall-clock time and one zone lookup serve the whole batch, so every row in it shares
        // the same updated_ms.
        val now = System.currentTimeMillis()
        val zones = UsageRepo.zones(db, now)
        val zoneId = ZoneId.systemDefault().id
        val goals = Prefs(context).goals
        val touched = HashSet<Long>()

        // Coalesce before any UPSERT so a busy minute is a handful of
        // statements, not one per fact.
        val notifs = LinkedHashMap<Pair<Long, String>, Int>()
        val usageByAppDay = LinkedHashMap<Pair<Long, String>, Long>()
        val usageByDay = LinkedHashMap<Long, LongArray>()
        val usageByHour = LinkedHashMap<Pair<Long, Int>, Long>()
        val opensByAppDay = LinkedHashMap<Pair<Long, String>, Int>()

        // Nudges, outcomes, listener and screen facts are written in batch order, so an OutcomeOp
        // can patch a NudgeOp from the same batch.
        for (op in ops) when (op) {
            is NudgeOp -> {
                val day = DayMath.dayOf(op.t, zones)
                val app = op.pkg?.let { UsageRepo.appId(db, it) }
                exec(db,
                    "INSERT INTO nudge(t_ms, day, kind, app, rule, outcome) " +
                        "VALUES (?, ?, ?, ?, ?, ?)",
                    op.t, day, op.kind, app, op.rule, op.outcome)
                if (op.kind == KIND_FEED || op.kind == KIND_ADULT) {
                    Kv.add(db, "blocks_total", 1)
                }
                // A feed nudge with a known app keeps that app for the day;
                // a changed day is re-hashed below if already sealed.
                if (op.kind == KIND_FEED && app != null &&
                    UsageRepo.keepBlockedApp(db, day, app)
                ) touched.add(day)
            }
            is OutcomeOp -> {
                // This patches the newest open row of the kind across all apps, not only rows
                // without an app.
                if (op.pkg == null) {
                    // Unscoped: newest open row of this kind.
                    exec(
                        db,
                        "UPDATE nudge SET outcome = ? WHERE id = " +
                            "(SELECT id FROM nudge WHERE kind = ? AND outcome IS NULL " +
                            "ORDER BY id DESC LIMIT 1)",
                        op.outcome, op.kind,
                    )
                } else {
                    // Scoped to the package's app row; a package without
                    // one matches nothing (-1).
                    val app = UsageRepo.appIdOrNull(db, op.pkg)
                    exec(
                        db,
                        "UPDATE nudge SET outcome = ? WHERE id = " +
                            "(SELECT id FROM nudge WHERE kind = ? AND app = ? AND outcome IS NULL " +
                            "ORDER BY id DESC LIMIT 1)",
                        op.outcome, op.kind, app ?: -1L,
                    )
                }
            }
            is NotifOp -> {
                val key = DayMath.dayOf(op.t, zones) to op.pkg
                // Three notifications from one package on one day become a single +3 here.
                notifs[key] = (notifs[key] ?: 0) + 1
            }
            is ListenerOp -> {
                exec(db, "INSERT INTO listener_log(t, on_) VALUES (?, ?)", op.t, op.connected)
                // Keeps the time of the first recorded connect; later connects leave it alone.
                if (op.connected) Kv.putIfAbsent(db, "notif_on_since_ms", op.t.toString())
            }
            is ScreenOp -> exec(db, "INSERT INTO screen_log(t, type) VALUES (?, ?)", op.t, op.type)
            is ApproxOp -> {
                // Each slice credits its own day and hour, so a span crossing midnight adds to
                // both days.
                DayMath.splitHours(op.fromMs, op.t, zones) { day, h, sliceFrom, sliceTo ->
                    val ms = sliceTo - sliceFrom
                    val key = day to op.pkg
                    usageByAppDay[key] = (usageByAppDay[key] ?: 0) + ms
                    val daySum = usageByDay.getOrPut(day) { LongArray(2) }
                    daySum[0] += ms
                    if (op.social) daySum[1] += ms
                    val hourKey = day to h
                    usageByHour[hourKey] = (usageByHour[hourKey] ?: 0) + ms
                }
            }
            is ApproxOpenOp -> {
                val key = DayMath.dayOf(op.t, zones) to op.pkg
                opensByAppDay[key] = (opensByAppDay[key] ?: 0) + 1
            }
        }

        val notifsByDay = LinkedHashMap<Long, Int>()
        for ((key, n) in notifs) {
            val (day, pkg) = key
            addAppDay(db, day, UsageRepo.appId(db, pkg), "notifs", n.toLong())
            notifsByDay[day] = (notifsByDay[day] ?: 0) + n
        }
        // Ensure rows must precede the UPDATEs below (UPDATE is a no-op if the row doesn't exist)
        for ((day, n) in notifsByDay) {
            UsageRepo.ensureDay(db, day, zoneId, goals, now)
            exec(db, "UPDATE day SET notifs = COALESCE(notifs, 0) + ?, updated_ms = ? WHERE day = ?", n, now, day)
            touched.add(day)
        }
        for ((key, ms) in usageByAppDay) {
            val (day, pkg) = key
            addAppDay(db, day, UsageRepo.appId(db, pkg), "fg_s", ms.seconds())
        }
        for ((key, n) in opensByAppDay) {
            val (day, pkg) = key
            addAppDay(db, day, UsageRepo.appId(db, pkg), "opens", n.toLong())
            // A day with only opens still gets its day row updated below.
            usageByDay.getOrPut(day) { LongArray(2) }
        }
        for ((day, sum) in usageByDay) {
            UsageRepo.ensureDay(db, day, zoneId, goals, now)
            exec(
                db,
                "UPDATE day SET screen_s = screen_s + ?, social_s = social_s + ?, " +
                    "q = q | ?, updated_ms = ? WHERE day = ?",
                sum[0].seconds(), sum[1].seconds(), DayQuality.APPROX, now, day,
            )
            touched.add(day)
        }
        for ((key, ms) in usageByHour) {
            val (day, h) = key
            val s = ms.seconds()
            // Update first and insert only when no row matched, so one hour row exists per (day,
            // h).
            val hit = exec(db, "UPDATE hour SET screen_s = screen_s + ? WHERE day = ? AND h = ?", s, day, h)
            if (hit == 0) exec(db, "INSERT INTO hour(day, h, screen_s) VALUES (?, ?, ?)", day, h, s)
        }
        // Re-hash sealed days whose rows changed in this transaction.
        for (day in touched) if (UsageRepo.isSealed(db, day)) UsageRepo.rehash(db, day)
    }

    private fun exec(db: SQLiteDatabase, sql: String, vararg args: Any?): Int = db.exec(sql, *args)

    /** Adds `delta` to one per-app day column, inserting the row on
     *  first touch. */
    private fun addAppDay(db: SQLiteDatabase, day: Long, app: Long, column: String, delta: Long) {
        // column is spliced into the SQL text, not bound, so callers pass only fixed column names.
        val sql = "UPDATE day_app SET $column = $column + ? WHERE day = ? AND app = ?"
        if (exec(db, sql, delta, day, app) == 0) {
            exec(db, "INSERT INTO day_app(day, app, $column) VALUES (?, ?, ?)", day, app, delta)
        }
    }

    /**
     * Rounds to the nearest second, half up: 1499 ms gives 1 s, 1500 ms gives 2 s. Sums are
     * coalesced before rounding, so the rounding happens once per key per batch.
     */
    private fun Long.seconds() = (this + 500) / 1000

    private sealed class Op(val t: Long)
    private class NudgeOp(
        t: Long, val kind: String, val pkg: String?, val rule: String?, val outcome: String?,
    ) : Op(t)
    private class OutcomeOp(t: Long, val kind: String, val pkg: String?, val outcome: String) :
        Op(t)
    private class NotifOp(t: Long, val pkg: String) : Op(t)
    private class ListenerOp(t: Long, val connected: Boolean) : Op(t)
    private class ScreenOp(t: Long, val type: Int) : Op(t)
    private class ApproxOp(t: Long, val pkg: String, val fromMs: Long, val social: Boolean) : Op(t)
    private class ApproxOpenOp(t: Long, val pkg: String) : Op(t)
}
