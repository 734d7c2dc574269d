/*
 * Keeps at most one focus session, stored as JSON under "focus.active" in Kv next to a session row
 * in PolicyRepo. The public calls do their work on EnforceIo's background queue and hand results
 * to callbacks on the main thread; refresh instead blocks in EnforceIo.call. start, end,
 * takeBreak, get and refresh all go through current. current parses the stored record and settles
 * it against the session row, the elapsed clock and the boot count; when nothing is live it may
 * begin a scheduled session. Every state change ends in changed, which sends a broadcast,
 * refreshes the tile and resyncs Zen.
 */
package com.beltavex.app.enforce

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.service.quicksettings.TileService
import android.util.Log
import com.beltavex.app.Pro
import com.beltavex.app.config.ActiveConfig
import com.beltavex.app.core.ApiJson
import com.beltavex.app.core.EnforcementPolicy
import com.beltavex.app.core.Feature
import com.beltavex.app.core.FocusState
import com.beltavex.app.core.JsonOut
import com.beltavex.app.core.Schedule
import com.beltavex.app.data.Db
import com.beltavex.app.data.Kv
import com.beltavex.app.data.PolicyRepo
import com.beltavex.app.data.UsageRepo
import com.beltavex.app.notify.Alarms
import com.beltavex.app.notify.Notifier
import java.time.ZoneId

object FocusController {

    private const val TAG = "NoScrollFocus"
    /**
     * DEFAULT_MIN is the fallback for Settings.defaultMin; MAX_MIN (720 minutes, twelve hours)
     * caps both manual starts and the saved default.
     */
    const val DEFAULT_MIN = 25
    const val MAX_MIN = 720

    /**
     * Minutes are clamped to 1..720, so 0 becomes one minute. If current already returns a
     * session, including one it has just begun from a schedule, that session is returned and the
     * request is ignored. onDone gets null after a RuntimeException.
     */
    fun start(context: Context, minutes: Int, how: String = "manual",
              apps: Set<String>? = null, onDone: ((Active?) -> Unit)? = null) {
        val app = context.applicationContext
        EnforceIo.post {
            val result = try {
                // Both clocks are read once, so the wall and elapsed deadlines in begin describe
                // the same instant.
                val now = System.currentTimeMillis()
                val elapsed = SystemClock.elapsedRealtime()
                // An already running session wins over a new one.
                current(app, now, elapsed)
                    ?: begin(app, minutes.coerceIn(1, MAX_MIN) * 60_000L,
                        how, apps, null, now, elapsed)
            } catch (e: RuntimeException) {
                Log.w(TAG, "start: ${e.javaClass.simpleName}")
                null
            }
            // The callback always runs on the main thread, with null if starting failed.
            onDone?.let { cb -> EnforceIo.main { cb(result) } }
        }
    }

    const val PAUSE_FEEDS_MIN = 60

    /**
     * When the feature is not allowed, onDone is invoked at once on the caller's thread rather
     * than posted to the main thread.
     */
    fun pauseFeeds(context: Context, onDone: ((Active?) -> Unit)? = null) {
        if (!Pro.allows(context, Feature.FOCUS_SCHEDULES)) {
            onDone?.invoke(null)
            return
        }
        // A 60-minute "quick" session limited to the packages named by the current config rules.
        start(context, PAUSE_FEEDS_MIN, "quick", feedApps(), onDone)
    }

    /**
     * Whatever session current returns is finished with outcome "ended"; errors are logged and
     * onDone still runs.
     */
    fun end(context: Context, onDone: (() -> Unit)? = null) {
        val app = context.applicationContext
        EnforceIo.post {
            try {
                val now = System.currentTimeMillis()
                val active = current(app, now, SystemClock.elapsedRealtime())
                if (active != null) finish(app, active, "ended", now, null)
            } catch (e: RuntimeException) {
                Log.w(TAG, "end: ${e.javaClass.simpleName}")
            }
            onDone?.let { cb -> EnforceIo.main(cb) }
        }
    }

    fun takeBreak(context: Context, onDone: ((Active?) -> Unit)? = null) {
        val app = context.applicationContext
        EnforceIo.post {
            val updated = try {
                val elapsed = SystemClock.elapsedRealtime()
                val active = current(app, System.currentTimeMillis(), elapsed)
                // Nothing changes when there is no session, no break left, or a break is already
                // running; the unchanged session is passed on.
                if (active == null || active.breaksLeft <= 0 || active.onBreak(elapsed)) {
                    active
                } else {
                    // A break lasts five minutes.
                    val spent = active.copy(
                        breaksLeft = active.breaksLeft - 1,
                        breakUntilElapsed = elapsed + EnforcementPolicy.FOCUS_BREAK_MS)
                    // The break count on the session row and the rewritten record are saved in the
                    // same write block.
                    Db.get(app).write {
                        PolicyRepo.addBreak(it, active.id)
                        Kv.put(it, "focus.active", spent.toJson())
                    }
                    changed(app)
                    spent
                }
            } catch (e: RuntimeException) {
                Log.w(TAG, "break: ${e.javaClass.simpleName}")
                null
            }
            onDone?.let { cb -> EnforceIo.main { cb(updated) } }
        }
    }

    fun get(context: Context, onResult: (Active?) -> Unit) {
        val app = context.applicationContext
        EnforceIo.post {
            // Errors are turned into null without logging.
            val result = try { current(app) } catch (e: RuntimeException) { null }
            EnforceIo.main { onResult(result) }
        }
    }

    /**
     * Blocks the caller until the background call returns, and catches every Exception, not only
     * RuntimeException.
     */
    fun refresh(context: Context): Active? = try {
        val app = context.applicationContext
        EnforceIo.call { current(app) }
    } catch (e: Exception) {
        Log.w(TAG, "refresh: ${e.javaClass.simpleName}")
        null
    }

    /**
     * Duplicate packages across rules collapse into one entry.
     */
    fun feedApps(): Set<String> = buildSet {
        for (r in ActiveConfig.current().rules) for (p in r.packages) add(p)
    }

    /**
     * Reading can have side effects: it may finish, rebase or begin a session. The clock defaults
     * are read at call time.
     */
    internal fun current(
        context: Context,
        nowWall: Long = System.currentTimeMillis(),
        nowElapsed: Long = SystemClock.elapsedRealtime(),
    ): Active? {
        val app = context.applicationContext
        val db = Db.get(app)
        val stored = db.read { Kv.get(it, "focus.active") }
        val active = Active.parse(stored)
        // A missing value just means no session; only text that is present but unparseable is
        // deleted and cleared.
        if (stored != null && active == null) {
            db.write { Kv.delete(it, "focus.active") }
            cleared(app)
        }
        val resolved = active?.let { settle(app, it, nowWall, nowElapsed) }
        return resolved ?: startSchedule(app, nowWall, nowElapsed)
    }

    /**
     * Returns the record unchanged while it is still running on the same boot, a rebased copy
     * after a reboot with time left, and null once the session has been finished or found stale.
     */
    private fun settle(app: Context, a: Active, nowWall: Long, nowElapsed: Long): Active? {
        val db = Db.get(app)
        val session = db.read { PolicyRepo.session(it, a.id) }
        // A missing row or one that already has an end time means the record is stale.
        if (session == null || session.endedMs != null) {
            db.write { Kv.delete(it, "focus.active") }
            cleared(app)
            return null
        }
        val boot = EnforceIo.bootCount(app)
        val remaining = a.endsElapsed - nowElapsed
        // More time left than was ever planned means the elapsed clock was reset.
        val impossible = remaining > session.plannedS * 1000 + SLACK_MS
        // When both boot counts are known (not -1), only they decide. Otherwise a differing count
        // or an impossible remainder does. Example: with 1500 s planned, 3,000,000 ms left exceeds
        // 1,560,000 ms, so the record counts as rebooted.
        val rebooted = if (boot != -1 && a.boot != -1) a.boot != boot else a.boot != boot || impossible
        if (!rebooted) {
            if (nowElapsed >= a.endsElapsed)
                // The end is moved back to wall time: a deadline overrun by 30,000 ms elapsed
                // gives endedMs = nowWall − 30,000.
                finish(app, a, "done", nowWall - (nowElapsed - a.endsElapsed), session)
            else
                return a
        } else if (a.endsAt <= nowWall) {
            // After a reboot with the wall end already past, the session ends at its stored wall
            // end.
            finish(app, a, "reboot", a.endsAt, session)
        } else {
            // After a reboot, rebase the elapsed deadline on the wall-clock end.
            val rebased = a.copy(endsElapsed = nowElapsed + (a.endsAt - nowWall),
                boot = boot, breakUntilElapsed = 0)
            // Example: 20 minutes left on the wall clock at elapsed 5,000 gives endsElapsed
            // 1,205,000. The break is dropped because its elapsed deadline came from the old boot.
            // Notification and alarm are set again because Android clears both on reboot.
            db.write { Kv.put(it, "focus.active", rebased.toJson()) }
            Notifier.focusOngoing(app, rebased.endsAt)
            Alarms.setFocusEnd(app, rebased.endsAt)
            return rebased
        }
        return null
    }

    private fun startSchedule(app: Context, nowWall: Long, nowElapsed: Long): Active? {
        val db = Db.get(app)
        val schedules = db.read { PolicyRepo.schedules(it) }.filter { it.enabled }
        if (schedules.isEmpty()) return null
        val tz = ZoneId.systemDefault()
        // Only enabled schedules reach here, and Pro.allows gates each one by feature; the result
        // pairs each schedule with its current window.
        val covering = EnforcementPolicy.schedulesInForce(
            nowWall,
            tz,
            schedules.map { it to schedule(it) },
        ) { Pro.allows(app, it) }
        for ((s, window) in covering) {
            // Skip schedules that already ran a session in this window.
            val already = db.read {
                PolicyRepo.sessions(it, window.startMs, nowWall + 1)
            }.any { it.scheduleId == s.id }
            if (already) continue
            // A schedule joined late runs only to the end of its window. For a 9:00–11:00 window
            // entered at 10:15, that gives 45 minutes.
            val remaining = window.endMs - nowWall
            // Scheduled sessions get no breaks beyond the default and, when the schedule lists no
            // apps, fall back in begin to distractingApps.
            return begin(app, remaining, "schedule", s.apps?.toSet(), s.id, nowWall, nowElapsed)
        }
        return null
    }

    private fun begin(
        app: Context, durationMs: Long, how: String, apps: Set<String>?,
        scheduleId: Long?, nowWall: Long, nowElapsed: Long,
    ): Active {
        // Explicit apps win. Next come the saved Settings apps, but only for non-scheduled
        // sessions, and then distractingApps.
        val set = apps ?: (if (scheduleId != null) null else Settings(app).apps)
            ?: distractingApps(app)
        val boot = EnforceIo.bootCount(app)
        val active = Db.get(app).write { db ->
            val id = PolicyRepo.startSession(db, nowWall, durationMs / 1000, nowElapsed,
                boot, how, scheduleId)
            // The wall and elapsed deadlines are derived from the same duration, which is stored
            // in whole seconds (1,500,000 ms becomes 1500). Apps are sorted so the JSON is stable.
            // breakUntilElapsed 0 means no break.
            val a = Active(id, nowWall + durationMs, nowElapsed + durationMs,
                boot, set.sorted(), EnforcementPolicy.FOCUS_BREAKS, 0)
            Kv.put(db, "focus.active", a.toJson())
            a
        }
        // Notification, alarm and broadcast follow the write, so listeners see the stored session.
        Notifier.focusOngoing(app, active.endsAt)
        Alarms.setFocusEnd(app, active.endsAt)
        changed(app)
        return active
    }

    private fun finish(app: Context, a: Active, outcome: String,
                       endedMs: Long, session: PolicyRepo.FocusSession?) {
        Db.get(app).write { db ->
            PolicyRepo.endSession(db, a.id, endedMs, outcome)
            Kv.delete(db, "focus.active")
        }
        // Only "done" shows the completion message, in planned minutes: 1500 s gives 25. A missing
        // row or a plan under 60 s gives 1.
        if (outcome == "done") {
            val mins = ((session?.plannedS ?: 0) / 60).toInt().coerceAtLeast(1)
            Notifier.focusDone(app, mins)
        } else {
            Notifier.cancelFocus(app)
        }
        Alarms.cancelFocusEnd(app)
        changed(app)
    }

    /**
     * Same teardown as finish, for a record that has no session row to close.
     */
    private fun cleared(app: Context) {
        Notifier.cancelFocus(app); Alarms.cancelFocusEnd(app); changed(app)
    }

    private fun changed(app: Context) {
        // Broadcast and tile failures are ignored so the Zen resync still runs; that resync is not
        // guarded.
        try {
            app.sendBroadcast(
                Intent("com.beltavex.app.STATE_CHANGED").setPackage(app.packageName))
        } catch (e: RuntimeException) {
        }
        try {
            TileService.requestListeningState(
                app, ComponentName(app, FocusTileService::class.java))
        } catch (e: RuntimeException) {
        }
        ZenController.resync(app)
    }

    /**
     * Union of rule packages, tracked apps and usage apps in category "social" or "video".
     * Always-allowed and NeverPause packages are removed afterwards, so exclusions win over any
     * source.
     */
    internal fun distractingApps(app: Context): Set<String> {
        val snap = ActiveConfig.current()
        val out = snap.rules.flatMapTo(mutableSetOf()) { it.packages }
        out.addAll(snap.trackedApps)
        Db.get(app).read { db ->
            UsageRepo.apps(db).filter { it.cat == "social" || it.cat == "video" }
                .forEach { out.add(it.pkg) }
            out.removeAll(PolicyRepo.alwaysAllowed(db))
        }
        out.removeAll(NeverPause.packages(app))
        return out
    }

    /**
     * Minutes are clamped into a single day (0..1439), and day bits outside ALL_DAYS are dropped.
     */
    private fun schedule(s: PolicyRepo.FocusSchedule) = Schedule(
        minuteOfDay(s.startMin), minuteOfDay(s.endMin),
        s.days and PolicyRepo.ALL_DAYS)

    private fun minuteOfDay(m: Int) = m.coerceIn(0, 1439)

    class Settings(context: Context) {
        private val sp = context.applicationContext
            .getSharedPreferences("noscroll", Context.MODE_PRIVATE)

        var defaultMin: Int
            get() = sp.getInt(KEY_DEFAULT_MIN, DEFAULT_MIN).coerceIn(1, MAX_MIN)
            set(v) { sp.edit().putInt(KEY_DEFAULT_MIN, v.coerceIn(1, MAX_MIN)).apply() }

        // null means unset, which lets begin fall back to distractingApps; an empty set is kept as
        // a real, empty choice. Sets are copied both ways because Android forbids modifying the
        // set getStringSet returns.
        var apps: Set<String>?
            get() = sp.getStringSet(KEY_APPS, null)?.toSet()
            set(v) {
                (if (v == null) sp.edit().remove(KEY_APPS)
                 else sp.edit().putStringSet(KEY_APPS, HashSet(v))).apply()
            }

        var dnd: Boolean
            get() = sp.getBoolean(KEY_DND, false)
            set(v) { sp.edit().putBoolean(KEY_DND, v).apply() }

        companion object {
            const val KEY_DEFAULT_MIN = "focus_default_min"
            const val KEY_APPS = "focus_apps"
            const val KEY_DND = "focus_dnd"
        }
    }

    class Zen(val configured: Boolean, val active: Boolean)

    /**
     * Reads the record directly without settling it, so it has no side effects. configured is true
     * if the global switch or any enabled schedule asks for DND.
     */
    internal fun zen(context: Context): Zen {
        val app = context.applicationContext
        val settings = Settings(app)
        val db = Db.get(app)
        val schedules = db.read { PolicyRepo.schedules(it) }
        val configured = settings.dnd || schedules.any { it.enabled && it.dnd }
        val active = Active.parse(db.read { Kv.get(it, "focus.active") })
            ?: return Zen(configured, false)
        val now = System.currentTimeMillis()
        val elapsed = SystemClock.elapsedRealtime()
        val boot = EnforceIo.bootCount(app)
        /**
         * On the same known boot the elapsed deadline decides; otherwise the wall-clock end does.
         */
        val live = if (active.boot == boot && boot != -1) elapsed < active.endsElapsed
        else active.endsAt > now
        if (!live) return Zen(configured, false)
        val session = db.read { PolicyRepo.session(it, active.id) }
        val scheduleId = session?.scheduleId
        /**
         * Scheduled sessions use their schedule's dnd flag, which is false if that schedule no
         * longer exists; other sessions use the global setting.
         */
        val wanted = if (scheduleId != null)
            schedules.firstOrNull { it.id == scheduleId }?.dnd ?: false
        else
            settings.dnd
        return Zen(configured, wanted)
    }

    /**
     * One minute of tolerance in the reboot check, so that small clock differences are not taken
     * for a reset.
     */
    private const val SLACK_MS = 60_000L

    /**
     * endsAt is a wall-clock deadline, endsElapsed a deadline on the elapsed clock since boot, and
     * boot the boot count when that deadline was set.
     */
    data class Active(
        val id: Long,
        val endsAt: Long,
        val endsElapsed: Long,
        val boot: Int,
        val apps: List<String>,
        val breaksLeft: Int,
        val breakUntilElapsed: Long,
    ) {
        fun toJson(): String = JsonOut().beginObject()
            .field("id", id).field("endsAt", endsAt).field("endsElapsed", endsElapsed)
            .field("boot", boot).stringArray("apps", apps)
            .field("breaksLeft", breaksLeft).field("breakUntilElapsed", breakUntilElapsed)
            .endObject().toJson()

        /**
         * Projects the elapsed deadline onto the wall clock: wall 1,000,000 with 2,000 ms left
         * gives 1,002,000.
         */
        fun untilWall(nowWall: Long, nowElapsed: Long): Long =
            nowWall + (endsElapsed - nowElapsed)

        fun onBreak(nowElapsed: Long) = nowElapsed < breakUntilElapsed

        fun state(nowWall: Long, nowElapsed: Long): FocusState = FocusState(
            endsElapsed,
            untilWall(nowWall, nowElapsed),
            apps.toSet(),
            breakUntilElapsed,
            breaksLeft,
        )

        companion object {
            // id, endsAt and endsElapsed are required. A missing boot becomes -1, negative or
            // missing breaks become 0, and non-string app entries are skipped.
            fun parse(text: String?): Active? {
                val t = ApiJson.parse(text) ?: return null
                val id = t.long("id") ?: return null
                val endsAt = t.long("endsAt") ?: return null
                val endsElapsed = t.long("endsElapsed") ?: return null
                val apps = mutableListOf<String>()
                t.arr("apps")?.let { a -> for (i in 0 until a.size) a.str(i)?.let(apps::add) }
                return Active(id, endsAt, endsElapsed, t.int("boot") ?: -1, apps,
                    (t.int("breaksLeft") ?: 0).coerceAtLeast(0), t.long("breakUntilElapsed") ?: 0L)
            }
        }
    }
}
