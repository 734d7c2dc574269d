package com.beltavex.app.data

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONException

/**
 * The policy side of the database: app timers, their per-day state, focus schedules,
 * focus sessions and per-app flags.  Usage facts stay in [UsageRepo]; this object only
 * moves data between callers and SQLite.
 *
 * Conventions match [UsageRepo]: bare `SQLiteDatabase` in, rows out, no Android state.
 * The small codecs for a timer's `kind` ('app' / 'cat') and a session's `how` / `outcome`
 * live here as string constants — stored columns hold those exact strings, but callers
 * write `PolicyRepo.TIMER_CAT` rather than a literal.
 */
object PolicyRepo {

    // ---- codec constants (stored verbatim in timer.kind / focus_session.how / .outcome) ----
    const val TIMER_APP = "app"
    /**
     * These strings are stored verbatim. Changing a value orphans rows already written with the
     * old one.
     */
    const val TIMER_CAT = "cat"

    const val HOW_MANUAL = "manual"; const val HOW_TILE = "tile"
    const val HOW_SCHEDULE = "schedule"; const val HOW_QUICK = "quick"

    /**
     * Outcome strings are persisted the same way as the HOW_* values.
     */
    const val FOCUS_DONE = "done"; const val FOCUS_ENDED = "ended"; const val FOCUS_REBOOT = "reboot"

    /** Weekday bitmask with all seven days set. */
    const val ALL_DAYS = 0x7F

    /** Bit flags stored in `app.flags`. */
    const val FLAG_EXCLUDED = 0x1
    /**
     * Each flag must stay a distinct single bit, since the combined mask is stored in app.flags.
     */
    const val FLAG_UNINSTALLED = 0x2
    const val FLAG_ALWAYS_ALLOWED = 0x4
    const val FLAG_USER_CATEGORY = 0x8  // user pinned `cat` manually

    // ---- view types ----

    /** A limit on one app or one category.  Mirrors a row of `timer`. */
    data class Timer(
        val kind: String,          // TIMER_APP / TIMER_CAT
        val target: String,        // package, or category key
        val limitMin: Int,
        val days: Int = ALL_DAYS,  // weekday bitmask
        val snoozesPerDay: Int = 1,
        val enabled: Boolean = true,
        val updatedMs: Long = 0L,
    )

    /** Per-day, per-target timer state.  Snooze stored in elapsed-realtime terms. */
    data class TimerDay(
        val day: Long,
        val kind: String,
        val target: String,
        val snoozes: Int,          // snoozes used on this day
        val snoozeUntilElapsed: Long,
        val snoozeBoot: Int,       // boot the snooze was granted under
        val warned: Boolean,
    )

    /** A recurring Focus window. */
    data class FocusSchedule(
        val id: Long,
        val name: String,
        val days: Int,             // same weekday bitmask as Timer.days
        val startMin: Int,
        val endMin: Int,
        val apps: List<String>?,
        val dnd: Boolean,
        val enabled: Boolean,
    )

    /** One Focus run — manual, tile, schedule or quick. */
    data class FocusSession(
        val id: Long,
        val startedMs: Long,
        val plannedS: Long,
        val startedElapsed: Long,
        val bootCount: Int,
        val how: String,           // HOW_*
        val scheduleId: Long?,
        val breaksUsed: Int,
        val endedMs: Long?,        // null = still running
        val outcome: String?,      // FOCUS_*
    )


    // ------------------------------------------------------------------
    // Timers — a limit on one app or one category.
    // ------------------------------------------------------------------

    fun timers(db: SQLiteDatabase): List<Timer> = db.select(
        "SELECT kind, target, limit_min, days, snoozes_per_day, enabled, updated_ms " +
            "FROM timer ORDER BY kind, target",
    ).use { c ->
        val list = ArrayList<Timer>()
        // Ordered by kind, then target, so 'app' timers come before 'cat' ones.
        while (c.moveToNext()) list.add(readTimer(c))
        list
    }

    fun timer(db: SQLiteDatabase, kind: String, target: String): Timer? = db.select(
        "SELECT kind, target, limit_min, days, snoozes_per_day, enabled, updated_ms " +
            "FROM timer WHERE kind = ? AND target = ?",
        kind, target,
    ).use { c -> if (c.moveToFirst()) readTimer(c) else null }

    /**
     * Column indexes follow the SELECT lists in timers and timer; change those and this together.
     * A nonzero enabled reads as true.
     */
    private fun readTimer(c: Cursor): Timer = Timer(
        c.getString(0), c.getString(1), c.getInt(2), c.getInt(3), c.getInt(4),
        c.getInt(5) != 0, c.getLong(6),
    )

    /**
     * Create-or-replace by (kind, target).  `days` is masked to the 7-bit weekday range;
     * `limitMin` is clamped to [1, 720] and `snoozesPerDay` to [0, 3].
     */
    fun putTimer(db: SQLiteDatabase, t: Timer, nowMs: Long) {
        // Clamped before both statements, so update and insert store the same values. A limit of 0
        // becomes 1 and 1000 becomes 720; 5 snoozes become 3 and -1 becomes 0.
        val limit = t.limitMin.coerceIn(1, 720)
        val snoozes = t.snoozesPerDay.coerceIn(0, 3)
        // Only the low seven bits survive: 0xFF becomes 0x7F, and 0x80 becomes 0, a timer with no
        // days.
        val days = t.days and ALL_DAYS
        // Update first and insert only when no row matched (kind, target), so an existing timer is
        // rewritten in place rather than duplicated.
        val updated = db.exec(
            "UPDATE timer SET limit_min = ?, days = ?, snoozes_per_day = ?, enabled = ?, updated_ms = ? " +
                "WHERE kind = ? AND target = ?",
            limit, days, snoozes, t.enabled, nowMs, t.kind, t.target,
        )
        if (updated == 0) {
            db.exec(
                "INSERT INTO timer(kind, target, limit_min, days, snoozes_per_day, enabled, updated_ms) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?)",
                t.kind, t.target, limit, days, snoozes, t.enabled, nowMs,
            )
        }
    }

    /**
     * Only updates, so this changes nothing when no such timer exists.
     */
    fun setTimerEnabled(db: SQLiteDatabase, kind: String, target: String, enabled: Boolean, nowMs: Long) {
        db.exec("UPDATE timer SET enabled = ?, updated_ms = ? WHERE kind = ? AND target = ?",
            enabled, nowMs, kind, target)
    }

    /** Removes the rule and its accrued per-day state. */
    fun deleteTimer(db: SQLiteDatabase, kind: String, target: String) {
        db.exec("DELETE FROM timer WHERE kind = ? AND target = ?", kind, target)
        // Per-day rows go too. Otherwise a timer recreated on the same day would pick up the old
        // snooze count and warned flag.
        db.exec("DELETE FROM timer_day WHERE kind = ? AND target = ?", kind, target)
    }


    // ------------------------------------------------------------------
    // Timer state — per-day snooze / warn flags.
    // ------------------------------------------------------------------

    fun timerDay(db: SQLiteDatabase, day: Long, kind: String, target: String): TimerDay? = db.select(
        "SELECT snoozes, snooze_until_elapsed, snooze_boot, warned " +
            "FROM timer_day WHERE day = ? AND kind = ? AND target = ?",
        day, kind, target,
    ).use { c ->
        if (!c.moveToFirst()) null
        else TimerDay(day, kind, target, c.getInt(0), c.getLong(1), c.getInt(2), c.getInt(3) != 0)
    }

    /** All per-day rows for a day. */
    fun timerDays(db: SQLiteDatabase, day: Long): List<TimerDay> = db.select(
        "SELECT kind, target, snoozes, snooze_until_elapsed, snooze_boot, warned " +
            "FROM timer_day WHERE day = ?",
        day,
    ).use { c ->
        val list = ArrayList<TimerDay>()
        while (c.moveToNext()) {
            list.add(TimerDay(day, c.getString(0), c.getString(1), c.getInt(2), c.getLong(3),
                c.getInt(4), c.getInt(5) != 0))
        }
        list
    }

    /**
     * Record one snooze: bump `snoozes` for the day and set the granted snooze window.
     * `boot` records the boot the snooze was granted under.  Creates the per-day row if
     * absent; returns the day's total snooze count after the bump.
     */
    fun useSnooze(
        db: SQLiteDatabase, day: Long, kind: String, target: String,
        untilElapsed: Long, boot: Int,
    ): Int {
        // Makes sure the row exists so the UPDATE below always has something to bump. INSERT OR
        // IGNORE leaves an existing row and its counts as they are.
        ensureTimerDay(db, day, kind, target)
        db.exec(
            "UPDATE timer_day SET snoozes = snoozes + 1, snooze_until_elapsed = ?, snooze_boot = ? " +
                "WHERE day = ? AND kind = ? AND target = ?",
            untilElapsed, boot, day, kind, target,
        )
        // Reads the stored total back after the bump. The 0 fallback applies only if no row
        // matched.
        return (db.longOf(
            "SELECT snoozes FROM timer_day WHERE day = ? AND kind = ? AND target = ?",
            day, kind, target,
        ) ?: 0L).toInt()
    }

    /** Mark the warning as sent for this target on this day. */
    fun setWarned(db: SQLiteDatabase, day: Long, kind: String, target: String) {
        // Creates the row if needed so the warned flag has somewhere to land.
        ensureTimerDay(db, day, kind, target)
        db.exec("UPDATE timer_day SET warned = 1 WHERE day = ? AND kind = ? AND target = ?",
            day, kind, target)
    }

    /** Creates the day row if it doesn't exist yet. */
    private fun ensureTimerDay(db: SQLiteDatabase, day: Long, kind: String, target: String) {
        // Columns not listed take their table defaults.
        db.exec("INSERT OR IGNORE INTO timer_day(day, kind, target) VALUES (?, ?, ?)",
            day, kind, target)
    }


    // ------------------------------------------------------------------
    // Focus schedules + sessions.
    // ------------------------------------------------------------------

    fun schedules(db: SQLiteDatabase): List<FocusSchedule> = db.select(
        "SELECT id, name, days, start_min, end_min, apps, dnd, enabled " +
            "FROM focus_schedule ORDER BY id",
    ).use { c ->
        val list = ArrayList<FocusSchedule>()
        while (c.moveToNext()) list.add(readSchedule(c))
        list
    }

    fun schedule(db: SQLiteDatabase, id: Long): FocusSchedule? = db.select(
        "SELECT id, name, days, start_min, end_min, apps, dnd, enabled " +
            "FROM focus_schedule WHERE id = ?",
        id,
    ).use { c -> if (c.moveToFirst()) readSchedule(c) else null }

    /**
     * Indexes match the SELECT in schedules and schedule. A NULL apps column stays null.
     */
    private fun readSchedule(c: Cursor): FocusSchedule = FocusSchedule(
        id = c.getLong(0), name = c.getString(1), days = c.getInt(2),
        startMin = c.getInt(3), endMin = c.getInt(4),
        apps = c.textOrNull(5)?.let(::parseApps),
        dnd = c.getInt(6) != 0, enabled = c.getInt(7) != 0,
    )

    /**
     * Replace by id when `id > 0` and that row exists, otherwise create.  [FocusSchedule.apps]
     * is stored as a JSON **array** of package-name strings — null `apps` stores NULL.
     * Returns the id.
     */
    fun putSchedule(db: SQLiteDatabase, s: FocusSchedule): Long {
        // Null apps store NULL, but an empty list stores "[]". That reads back as an empty list,
        // not null, so the two stay distinct.
        val appsJson = s.apps?.let { JSONArray(it).toString() }
        // Same seven-bit weekday mask as putTimer.
        val days = s.days and ALL_DAYS
        // An id of 0 or less always inserts. A positive id whose row is gone also falls through to
        // insert and gets a new id, not the one passed in.
        if (s.id > 0) {
            val updated = db.exec(
                "UPDATE focus_schedule SET name = ?, days = ?, start_min = ?, end_min = ?, " +
                    "apps = ?, dnd = ?, enabled = ? WHERE id = ?",
                s.name, days, s.startMin, s.endMin, appsJson, s.dnd, s.enabled, s.id,
            )
            if (updated > 0) return s.id
        }
        // Returns the id of the newly inserted row.
        return db.insertRow(
            "INSERT INTO focus_schedule(name, days, start_min, end_min, apps, dnd, enabled) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?)",
            s.name, days, s.startMin, s.endMin, appsJson, s.dnd, s.enabled,
        )
    }

    fun setScheduleEnabled(db: SQLiteDatabase, id: Long, enabled: Boolean) {
        db.exec("UPDATE focus_schedule SET enabled = ? WHERE id = ?", enabled, id)
    }

    fun deleteSchedule(db: SQLiteDatabase, id: Long) {
        db.exec("DELETE FROM focus_schedule WHERE id = ?", id)
    }

    /** Parse the apps JSON array; non-string entries are dropped, unparseable text gives null. */
    private fun parseApps(json: String): List<String>? = try {
        val arr = JSONArray(json)
        buildList {
            for (i in 0 until arr.length()) {
                // Non-string entries are skipped, so ["a", 1, null] gives ["a"].
                val v = arr.opt(i)
                if (v is String) add(v)  // opt(): never throws, returns null on a bad index
            }
        }
    } catch (_: JSONException) {
        // Unparseable text reads the same as a NULL column: no app list.
        null
    }

    /** Open a session row at [startedMs]; returns its id. `scheduleId` null unless scheduled. */
    fun startSession(
        db: SQLiteDatabase, startedMs: Long, plannedS: Long, startedElapsed: Long,
        bootCount: Int, how: String, scheduleId: Long?,
    ): Long = db.insertRow(
        "INSERT INTO focus_session(started_ms, planned_s, started_elapsed, boot_count, how, schedule_id) " +
            "VALUES (?, ?, ?, ?, ?, ?)",
        startedMs, plannedS, startedElapsed, bootCount, how, scheduleId,
    )

    /** Record one consumed Focus break. */
    fun addBreak(db: SQLiteDatabase, id: Long) {
        // Incremented in SQL, so there is no read-then-write in Kotlin. An unknown id changes
        // nothing.
        db.exec("UPDATE focus_session SET breaks_used = breaks_used + 1 WHERE id = ?", id)
    }

    /** Close a session.  `outcome` ∈ FOCUS_*.  No-op-safe: a second call is ignored. */
    fun endSession(db: SQLiteDatabase, id: Long, endedMs: Long, outcome: String) {
        // The ended_ms IS NULL guard means the first outcome wins. A later FOCUS_REBOOT cannot
        // overwrite an earlier FOCUS_DONE.
        db.exec(
            "UPDATE focus_session SET ended_ms = ?, outcome = ? WHERE id = ? AND ended_ms IS NULL",
            endedMs, outcome, id,
        )
    }

    fun session(db: SQLiteDatabase, id: Long): FocusSession? = db.select(
        "SELECT id, started_ms, planned_s, started_elapsed, boot_count, how, schedule_id, " +
            "breaks_used, ended_ms, outcome FROM focus_session WHERE id = ?",
        id,
    ).use { c -> if (c.moveToFirst()) readSession(c) else null }

    /** Sessions still open (`ended_ms IS NULL`). */
    fun runningSessions(db: SQLiteDatabase): List<FocusSession> = db.select(
        "SELECT id, started_ms, planned_s, started_elapsed, boot_count, how, schedule_id, " +
            "breaks_used, ended_ms, outcome FROM focus_session WHERE ended_ms IS NULL ORDER BY id",
    ).use { c ->
        val list = ArrayList<FocusSession>()
        while (c.moveToNext()) list.add(readSession(c))
        list
    }

    /** Sessions that started in `[fromMs, toMs)`, oldest first. */
    fun sessions(db: SQLiteDatabase, fromMs: Long, toMs: Long): List<FocusSession> = db.select(
        "SELECT id, started_ms, planned_s, started_elapsed, boot_count, how, schedule_id, " +
            "breaks_used, ended_ms, outcome FROM focus_session " +
            "WHERE started_ms >= ? AND started_ms < ? ORDER BY started_ms",
        fromMs, toMs,
    ).use { c ->
        val list = ArrayList<FocusSession>()
        while (c.moveToNext()) list.add(readSession(c))
        list
    }

    /**
     * Indexes match all three session SELECTs. Nullable columns go through longOrNull/textOrNull
     * so NULL stays null, not 0.
     */
    private fun readSession(c: Cursor): FocusSession = FocusSession(
        id = c.getLong(0), startedMs = c.getLong(1), plannedS = c.getLong(2),
        startedElapsed = c.getLong(3), bootCount = c.getInt(4), how = c.getString(5),
        scheduleId = c.longOrNull(6), breaksUsed = c.getInt(7),
        endedMs = c.longOrNull(8), outcome = c.textOrNull(9),
    )


    // ------------------------------------------------------------------
    // Per-app user flags.  The bits live in `app.flags`.
    // ------------------------------------------------------------------

    /** The current `flags` bitmask for one app (0 if the app is unknown to us). */
    fun appFlags(db: SQLiteDatabase, pkg: String): Int =
        (db.longOf("SELECT flags FROM app WHERE pkg = ?", pkg) ?: 0L).toInt()

    /** Set or clear one flag bit for [pkg]. */
    fun setAppFlag(db: SQLiteDatabase, pkg: String, flag: Int, on: Boolean) {
        val id = UsageRepo.appId(db, pkg)
        // OR sets only the given bits and AND-NOT clears only them. With flags 0x5, clearing 0x4
        // leaves 0x1.
        if (on) db.exec("UPDATE app SET flags = flags | ? WHERE id = ?", flag, id)
        else db.exec("UPDATE app SET flags = flags & ~? WHERE id = ?", flag, id)
    }

    /** Every package whose `flags` has [flag] set. */
    fun appsWithFlag(db: SQLiteDatabase, flag: Int): Set<String> {
        // Keeps the cursor's row order while dropping duplicates.
        val out = LinkedHashSet<String>()
        // Matches when any bit of the mask is set, so a mask of 0x5 returns apps with either flag.
        db.select("SELECT pkg FROM app WHERE (flags & ?) != 0", flag).use { c ->
            while (c.moveToNext()) out += c.getString(0)
        }
        return out
    }

    /** Packages flagged [FLAG_ALWAYS_ALLOWED]. */
    fun alwaysAllowed(db: SQLiteDatabase): Set<String> = appsWithFlag(db, FLAG_ALWAYS_ALLOWED)

    /** Add or remove an app from the always-allowed set. */
    fun setAlwaysAllowed(db: SQLiteDatabase, pkg: String, on: Boolean) =
        setAppFlag(db, pkg, FLAG_ALWAYS_ALLOWED, on)

    /**
     * User overrides an app's category.  Setting a non-null [cat] sets `cat` AND sets
     * `FLAG_USER_CATEGORY`.  Passing null only clears the flag; `cat` is left as it is.
     */
    fun setUserCategory(db: SQLiteDatabase, pkg: String, cat: String?) {
        val id = UsageRepo.appId(db, pkg)
        // A non-null category and the flag are written in one statement, so they are set together.
        if (cat != null) {
            db.exec("UPDATE app SET cat = ?, flags = flags | ? WHERE id = ?",
                cat, FLAG_USER_CATEGORY, id)
        } else {
            db.exec("UPDATE app SET flags = flags & ~? WHERE id = ?", FLAG_USER_CATEGORY, id)
        }
    }
}
