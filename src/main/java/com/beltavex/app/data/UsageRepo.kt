package com.beltavex.app.data

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.beltavex.app.core.AppDay
import com.beltavex.app.core.DayAppRow
import com.beltavex.app.core.DayMath
import com.beltavex.app.core.DayQuality
import com.beltavex.app.core.DayResult
import com.beltavex.app.core.DayRow
import com.beltavex.app.core.DayStats
import com.beltavex.app.core.Ev
import com.beltavex.app.core.GoalSuggester
import com.beltavex.app.core.HourSlot
import com.beltavex.app.core.SyncBatcher
import com.beltavex.app.core.UsageRollup
import com.beltavex.app.core.ZoneSpans
import org.json.JSONException
import org.json.JSONObject
import java.time.ZoneId
import java.util.TreeMap
import kotlin.math.max
import kotlin.math.min

/** Typed reads and writes over the usage tables (apps, zones, days, per-app, per-rule and hourly rows). */
object UsageRepo {

  /**
   * Spliced straight into SQL as an IN list, so it must stay a parenthesised list of quoted
   * literals.
   */
  private const val BLOCK_KINDS = "('feed', 'adult')"

  // ── apps ────────────────────────────────────────────────────────────────────────────────────────────────────

  fun appId(db: SQLiteDatabase, pkg: String): Long {
    appIdOrNull(db, pkg)?.let { return it }
    val id = db.insertRow("INSERT OR IGNORE INTO app(pkg) VALUES (?)", pkg)
    // If the insert yields no positive id, the package already had a row, possibly added in
    // between, so it is read back. The error is raised only if it still can't be found.
    return if (id > 0) id else appIdOrNull(db, pkg) ?: error("no app row")
  }

  fun appIdOrNull(db: SQLiteDatabase, pkg: String): Long? =
    db.longOf("SELECT id FROM app WHERE pkg = ?", pkg)

  data class AppInfo(val id: Long, val pkg: String, val label: String, val cat: String, val flags: Int)

  fun app(db: SQLiteDatabase, pkg: String): AppInfo? =
    db.select("SELECT id, pkg, label, cat, flags FROM app WHERE pkg = ?", pkg).use { c ->
      if (c.moveToFirst()) c.readApp() else null
    }

  fun apps(db: SQLiteDatabase): List<AppInfo> =
    db.select("SELECT id, pkg, label, cat, flags FROM app ORDER BY pkg").use { c ->
      buildList { while (c.moveToNext()) add(c.readApp()) }
    }

  private fun android.database.Cursor.readApp() = AppInfo(
    id = getLong(0),
    pkg = getString(1),
    label = getString(2),
    cat = getString(3),
    flags = getInt(4),
  )

  /**
   * Writes the label and category that were given (null leaves a field as it is). A category is never
   * written over a row whose flags carry bit 8.
   */
  fun setAppMeta(db: SQLiteDatabase, pkg: String, label: String?, cat: String?) {
    // Creates the app row when the package is unknown, so this call also registers new packages.
    val id = appId(db, pkg)
    label?.let { db.exec("UPDATE app SET label = ? WHERE id = ?", it, id) }
    // The flags check happens in SQL, so a guarded row is skipped without a read first.
    cat?.let { db.exec("UPDATE app SET cat = ? WHERE id = ? AND (flags & 8) = 0", it, id) }
  }

  // ── zone / day ──────────────────────────────────────────────────────────────────────────────────────────────

  /** The whole timezone log, oldest first */
  fun zoneLog(db: SQLiteDatabase): List<Pair<Long, String>> =
    db.select("SELECT since_ms, tz FROM zone ORDER BY since_ms").use { c ->
      buildList { while (c.moveToNext()) add(c.getLong(0) to c.getString(1)) }
    }

  /**
   * The day schedule as it stands at [nowMs]: the log plus an entry for [current] when it differs from
   * the last logged zone
   */
  fun zones(db: SQLiteDatabase, nowMs: Long = System.currentTimeMillis(),
            current: ZoneId = ZoneId.systemDefault()): ZoneSpans {
    val log = zoneLog(db)
    val last = log.lastOrNull()
    // The extra entry lives only in the returned schedule; nothing is written to the zone table.
    // It is placed after the last logged entry, by the same rule as [logZone].
    val withCurrent = if (last == null || last.second == current.id) log
                else log + (max(nowMs, last.first + 1L) to current.id)
    return ZoneSpans.fromLog(withCurrent, current)
  }

  /**
   * A change of the device zone not yet logged still moves which day [nowMs] falls on.
   */
  fun today(db: SQLiteDatabase, nowMs: Long = System.currentTimeMillis()): Long =
    DayMath.dayOf(nowMs, zones(db, nowMs))

  /**
   * Appends a schedule row when the zone differs from the last one. `max(since, last + 1)` keeps the
   * log ordered: a new entry never predates an already-logged one.
   *
   * Returns whether a row was written
   */
  fun logZone(db: SQLiteDatabase, sinceMs: Long, tz: String): Boolean {
    val last = db.select("SELECT since_ms, tz FROM zone ORDER BY since_ms DESC LIMIT 1").use { c ->
      if (c.moveToFirst()) c.getLong(0) to c.getString(1) else null
    }
    if (last != null && last.second == tz) return false
    // The max() keeps since_ms strictly above the last entry, so this never lands on the last
    // logged row.
    db.exec("INSERT OR REPLACE INTO zone(since_ms, tz) VALUES (?, ?)",
      if (last != null) max(sinceMs, last.first + 1) else sinceMs,
      tz,
    )
    return true
  }

  data class DayRecord(
    val day: Long,
    val tz: String,
    val screenS: Long,
    val screenOnS: Long?,
    val socialS: Long,
    val unlocks: Int?,
    val firstMin: Int?,
    val nightS: Long,
    val nightNextS: Long,
    val longestFreeS: Long?,
    val focusS: Long,
    val focusDone: Int,
    val bedtimeKept: Int?,
    val notifs: Int?,
    val blocks: Int,
    val pauses: Int,
    val pauseLeft: Int,
    val limitHits: Int,
    val snoozes: Int,
    val goalScreenS: Long,
    val goalSocialS: Long,
    val goalUnlocks: Int,
    val score: Int?,
    val scoreV: Int?,
    val scoreJson: String?,
    val q: Int,
    val complete: Boolean,
    val syncHash: String?,
    val rev: Int,
    val syncedRev: Int,
    val updatedMs: Long,
  )

  /** One day's row, or null when there is none */
  fun record(db: SQLiteDatabase, day: Long): DayRecord? =
    db.select(
      "SELECT day, tz, screen_s, screen_on_s, social_s, unlocks, first_min, night_s, " +
        "night_next_s, longest_free_s, focus_s, focus_done, bedtime_kept, notifs, blocks, pauses, " +
        "pause_left, limit_hits, snoozes, goal_screen_s, goal_social_s, goal_unlocks, score, " +
        "score_v, score_json, q, complete, sync_hash, rev, synced_rev, updated_ms FROM day WHERE day = ?",
      day,
    ).use { c ->
      if (!c.moveToFirst()) return null
      /**
       * Same column order as DAY_COLS and readDay.
       */
      DayRecord(
        day = c.getLong(0),
        tz = c.getString(1),
        screenS = c.getLong(2),
        screenOnS = c.longOrNull(3),
        socialS = c.getLong(4),
        unlocks = c.intOrNull(5),
        firstMin = c.intOrNull(6),
        nightS = c.getLong(7),
        nightNextS = c.getLong(8),
        longestFreeS = c.longOrNull(9),
        focusS = c.getLong(10),
        focusDone = c.getInt(11),
        bedtimeKept = c.intOrNull(12),
        notifs = c.intOrNull(13),
        blocks = c.getInt(14),
        pauses = c.getInt(15),
        pauseLeft = c.getInt(16),
        limitHits = c.getInt(17),
        snoozes = c.getInt(18),
        goalScreenS = c.getLong(19),
        goalSocialS = c.getLong(20),
        goalUnlocks = c.getInt(21),
        score = c.intOrNull(22),
        scoreV = c.intOrNull(23),
        scoreJson = c.textOrNull(24),
        q = c.getInt(25),
        complete = c.getInt(26) != 0,
        syncHash = c.textOrNull(27),
        rev = c.getInt(28),
        syncedRev = c.getInt(29),
        updatedMs = c.getLong(30),
      )
    }

  private const val DAY_COLS =
    "day, tz, screen_s, screen_on_s, social_s, unlocks, first_min, night_s, " +
      "night_next_s, longest_free_s, focus_s, focus_done, bedtime_kept, notifs, blocks, pauses, " +
      "pause_left, limit_hits, snoozes, goal_screen_s, goal_social_s, goal_unlocks, score, " +
      "score_v, score_json, q, complete, sync_hash, rev, synced_rev, updated_ms"

  /**
   * Indices must follow the order of DAY_COLS exactly; adding a column means changing both, and
   * [record] as well.
   */
  private fun Cursor.readDay() = DayRecord(
    day = getLong(0), tz = getString(1), screenS = getLong(2), screenOnS = longOrNull(3),
    socialS = getLong(4), unlocks = intOrNull(5), firstMin = intOrNull(6), nightS = getLong(7),
    nightNextS = getLong(8), longestFreeS = longOrNull(9), focusS = getLong(10),
    focusDone = getInt(11), bedtimeKept = intOrNull(12), notifs = intOrNull(13),
    blocks = getInt(14), pauses = getInt(15), pauseLeft = getInt(16), limitHits = getInt(17),
    snoozes = getInt(18), goalScreenS = getLong(19), goalSocialS = getLong(20),
    goalUnlocks = getInt(21), score = intOrNull(22), scoreV = intOrNull(23),
    scoreJson = textOrNull(24), q = getInt(25), complete = getInt(26) != 0,
    syncHash = textOrNull(27), rev = getInt(28), syncedRev = getInt(29), updatedMs = getLong(30),
  )

  fun records(db: SQLiteDatabase, from: Long, to: Long): List<DayRecord> =
    db.select("SELECT $DAY_COLS FROM day WHERE day BETWEEN ? AND ? ORDER BY day",
      from, to).use { c -> buildList { while (c.moveToNext()) add(c.readDay()) } }

  // ── per-app / per-rule / hourly ─────────────────────────────────────────────────────────────────────────────

  fun appRows(db: SQLiteDatabase, day: Long): List<DayAppRow> =
    db.select(
      "SELECT a.pkg, d.fg_s, d.opens, d.notifs FROM day_app d JOIN app a ON a.id = d.app " +
        "WHERE d.day = ? ORDER BY d.fg_s DESC, a.pkg", day
    ).use { c ->
      buildList { while (c.moveToNext()) add(DayAppRow(c.getString(0), c.getInt(1), c.getInt(2), c.getInt(3))) }
    }

  /** [appRows] for an inclusive day range in one scan, keyed by day (only days with any row) */
  fun appRows(db: SQLiteDatabase, from: Long, to: Long): Map<Long, List<DayAppRow>> =
    db.select(
      "SELECT d.day, a.pkg, d.fg_s, d.opens, d.notifs FROM day_app d " +
        "JOIN app a ON a.id = d.app WHERE d.day BETWEEN ? AND ? " +
        "ORDER BY d.day, d.fg_s DESC, a.pkg", from, to
    ).use { c ->
      val out = TreeMap<Long, MutableList<DayAppRow>>()
      // Rows arrive ordered by day and then by most seconds. The TreeMap keeps days ascending, and
      // each list keeps the SQL order.
      while (c.moveToNext())
        out.getOrPut(c.getLong(0)) { mutableListOf() }
          .add(DayAppRow(c.getString(1), c.getInt(2), c.getInt(3), c.getInt(4)))
      out
    }

  /** One package's row for one day, or null when the package or the row is unknown */
  fun appDay(db: SQLiteDatabase, pkg: String, day: Long): DayAppRow? {
    val id = appIdOrNull(db, pkg) ?: return null
    return db.select("SELECT fg_s, opens, notifs FROM day_app WHERE day = ? AND app = ?",
      day, id).use { c -> if (!c.moveToFirst()) null
        else DayAppRow(pkg, c.getInt(0), c.getInt(1), c.getInt(2)) }
  }

  /**
   * One package's per-day rows over [from, to] (inclusive), keyed by day. Days without a row are
   * missing from the map
   */
  fun appDays(db: SQLiteDatabase, pkg: String, from: Long, to: Long): Map<Long, DayAppRow> {
    val id = appIdOrNull(db, pkg) ?: return emptyMap()
    return db.select(
      "SELECT day, fg_s, opens, notifs FROM day_app WHERE day BETWEEN ? AND ? AND app = ? ORDER BY day",
      from, to, id,
    ).use { c -> TreeMap<Long, DayAppRow>().apply { while (c.moveToNext())
      put(c.getLong(0), DayAppRow(pkg, c.getInt(1), c.getInt(2), c.getInt(3)))
    } }
  }

  /** Sum of each app's seconds/opens/notifs across [from, to] (inclusive), most seconds first */
  fun appTotals(db: SQLiteDatabase, from: Long, to: Long): List<DayAppRow> =
    db.select(
      "SELECT a.pkg, SUM(d.fg_s), SUM(d.opens), SUM(d.notifs) FROM day_app d " +
        "JOIN app a ON a.id = d.app WHERE d.day BETWEEN ? AND ? " +
        "GROUP BY a.pkg ORDER BY 2 DESC, a.pkg", from, to
    ).use { c ->
      buildList { while (c.moveToNext()) add(DayAppRow(c.getString(0), c.getInt(1), c.getInt(2), c.getInt(3))) }
    }

  /** Total opens of any of [pkgs] on one day; empty [pkgs] or unknown packages count zero */
  fun opensOf(db: SQLiteDatabase, pkgs: Collection<String>, day: Long): Int {
    if (pkgs.isEmpty()) return 0
    val marks = pkgs.joinToString(", ") { "?" }
    // Day is bound first to match the first placeholder, then one argument per package mark.
    val args: Array<Any> = arrayOf(day, *pkgs.toTypedArray())
    // SUM over no rows is null, which becomes 0.
    val n = db.longOf("SELECT SUM(d.opens) FROM day_app d JOIN app a ON a.id = d.app " +
      "WHERE d.day = ? AND a.pkg IN ($marks)", *args)
    return (n ?: 0L).clampInt()
  }

  /** One day's feed blocks per rule, as stored in `day_rule` */
  fun ruleBlocks(db: SQLiteDatabase, day: Long): Map<String, Int> =
    db.select("SELECT rule, n FROM day_rule WHERE day = ? ORDER BY rule", day).use { c ->
      TreeMap<String, Int>().apply { while (c.moveToNext()) put(c.getString(0), c.getInt(1)) }
    }

  /** The 24 hourly buckets of one day; hours without a row are zero */
  fun hours(db: SQLiteDatabase, day: Long): List<HourSlot> {
    val screen = LongArray(24)
    val unlocks = IntArray(24)
    db.select("SELECT h, screen_s, unlocks FROM hour WHERE day = ?", day).use { c ->
      while (c.moveToNext()) {
        val h = c.getInt(0)
        // Hours outside 0..23 are ignored rather than failing the read.
        if (h in 0..23) { screen[h] = c.getLong(1); unlocks[h] = c.getInt(2) }
      }
    }
    // Always returns 24 slots, with 0 where no row exists. This is the counterpart of [putHours]
    // storing only non-zero hours.
    return List(24) { HourSlot(screen[it], unlocks[it]) }
  }

  /** social_s of one day, or 0 */
  fun socialS(db: SQLiteDatabase, day: Long): Long =
    db.longOf("SELECT social_s FROM day WHERE day = ?", day) ?: 0L

  /** The day's feed/adult block nudges plus the blocks carried for that day */
  fun liveBlocks(db: SQLiteDatabase, day: Long): Int {
    val live = db.count(
      "SELECT COUNT(*) FROM nudge WHERE day = ? AND kind IN $BLOCK_KINDS", day
    )
    return live + carriedBlocks(db, day)
  }

  /**
   * Wide columns are clamped to Int, not truncated. Nullable fields stay null rather than becoming
   * 0.
   */
  fun toDayRow(r: DayRecord, apps: List<DayAppRow>, ruleBlocks: Map<String, Int>) = DayRow(
    day = r.day.clampInt(),
    screenS = r.screenS.clampInt(),
    screenOnS = r.screenOnS?.clampInt(),
    socialS = r.socialS.clampInt(),
    unlocks = r.unlocks,
    firstMin = r.firstMin,
    nightS = r.nightS.clampInt(),
    longestFreeS = r.longestFreeS?.clampInt(),
    focusS = r.focusS.clampInt(),
    focusDone = r.focusDone,
    bedtimeKept = r.bedtimeKept,
    notifs = r.notifs,
    blocks = r.blocks,
    pauses = r.pauses,
    pauseLeft = r.pauseLeft,
    limitHits = r.limitHits,
    snoozes = r.snoozes,
    score = r.score,
    scoreV = r.scoreV,
    q = r.q,
    complete = r.complete,
    rev = r.rev,
    syncedRev = r.syncedRev,
    apps = apps,
    ruleBlocks = ruleBlocks,
  )

  fun dayRow(db: SQLiteDatabase, day: Long): DayRow? {
    val r = record(db, day) ?: return null
    return toDayRow(r, appRows(db, day), ruleBlocks(db, day))
  }

  fun toDayStats(
    r: DayRecord,
    apps: Map<String, Long> = emptyMap(),
    hourScreenS: List<Long>? = null,
  ) = DayStats(
    day = r.day,
    screenS = r.screenS,
    goalScreenS = r.goalScreenS,
    q = r.q,
    complete = r.complete,
    socialS = r.socialS,
    goalSocialS = r.goalSocialS,
    unlocks = r.unlocks,
    goalUnlocks = r.goalUnlocks,
    notifs = r.notifs,
    nightS = r.nightS,
    longestFreeS = r.longestFreeS,
    focusS = r.focusS,
    focusDone = r.focusDone,
    bedtimeKept = r.bedtimeKept,
    score = r.score,
    scoreV = r.scoreV,
    apps = apps,
    hourScreenS = hourScreenS,
  )

  /** [DayStats] for each stored day of an inclusive range, in day order; [withHours] adds the hourly
   *  screen seconds of each day */
  fun stats(db: SQLiteDatabase, from: Long, to: Long, withHours: Boolean = false): List<DayStats> {
    val records = records(db, from, to)
    val apps = appRows(db, from, to)
    return records.map { r ->
      val dayApps = apps[r.day] ?: emptyList()
      // Days without app rows get an empty map. Package seconds are widened back to Long.
      val byPkg = dayApps.associate { it.pkg to it.fgS.toLong() }
      // withHours costs one extra query per returned day.
      toDayStats(r, byPkg, if (withHours) hours(db, r.day).map { it.screenS } else null)
    }
  }

  // ── sync ────────────────────────────────────────────────────────────────────────────────────────────────────

  /**
   * Complete days before [today] whose rev is ahead of synced_rev and whose q has none of the bits in
   * 48, as rows, oldest first
   */
  fun dirtyDays(db: SQLiteDatabase, today: Long): List<DayRow> {
    // 48 is bits 16 and 32 of q; a day carrying either is held back. Today is never returned, even
    // when it is complete.
    val days = db.select(
      "SELECT day FROM day WHERE complete = 1 AND rev > synced_rev " +
        "AND (q & 48) = 0 AND day < ? ORDER BY day",
      today,
    ).use { c -> buildList { while (c.moveToNext()) add(c.getLong(0)) } }
    return days.mapNotNull { dayRow(db, it) }
  }

  /** Marks the day synced when its rev is at most [storedRev]; otherwise moves rev past [storedRev] */
  fun ack(db: SQLiteDatabase, day: Long, storedRev: Long) {
    db.exec("UPDATE day SET synced_rev = rev WHERE day = ? AND rev <= ?", day, storedRev)
    // Runs after the synced_rev update on purpose. Example: rev 3, storedRev 5 gives synced_rev 3,
    // then rev 6, so the day counts as dirty again. With rev 5 only synced_rev moves, and with rev
    // 7 nothing changes. Swapping the two statements would make rev 6 first, and the synced_rev
    // update would then skip the row.
    db.exec("UPDATE day SET rev = ? + 1 WHERE day = ? AND rev < ?", storedRev, day, storedRev)
  }

  fun markSynced(db: SQLiteDatabase, day: Long) {
    db.exec("UPDATE day SET synced_rev = rev WHERE day = ?", day)
  }

  // ── rollup writes ───────────────────────────────────────────────────────────────────────────────────────────

  /** Days not yet complete, oldest first */
  fun openDays(db: SQLiteDatabase): List<Long> =
    db.select("SELECT day FROM day WHERE complete = 0 ORDER BY day").use { c ->
      buildList { while (c.moveToNext()) add(c.getLong(0)) }
    }

  /**
   * True only when the row is new. An existing day is left exactly as stored, goals included.
   */
  fun ensureDay(
    db: SQLiteDatabase,
    day: Long,
    tz: String,
    goals: GoalSuggester.Goals,
    nowMs: Long,
  ) = db.exec(
    "INSERT OR IGNORE INTO day(day, tz, goal_screen_s, goal_social_s, goal_unlocks, updated_ms) " +
      "VALUES (?, ?, ?, ?, ?, ?)", day, tz, goals.screenS, goals.socialS, goals.unlocks, nowMs,
  ) > 0

  /** The computed half of a day row; inserts the row with [goals] when it doesn't exist yet */
  fun putComputed(
    db: SQLiteDatabase,
    r: DayResult,
    q: Int,
    tz: String,
    goals: GoalSuggester.Goals,
    nowMs: Long,
  ) {
    val updated = db.exec(
      "UPDATE day SET tz = ?, screen_s = ?, screen_on_s = ?, social_s = ?, " +
        "unlocks = ?, first_min = ?, night_s = ?, night_next_s = ?, " +
        "longest_free_s = ?, q = ?, updated_ms = ? WHERE day = ?",
      tz,
      r.screenS, r.screenOnS, r.socialS, r.unlocks,
      r.firstMin, r.nightS, r.nightNextS, r.longestFreeS, q, nowMs, r.day,
    )
    // The row is inserted only when the update matched nothing. So [goals] are written only for a
    // new day, and an existing day keeps its goals, counters, score, rev and complete flag.
    if (updated == 0) {
      db.exec(
        "INSERT INTO day(day, tz, screen_s, screen_on_s, social_s, " +
          "unlocks, first_min, night_s, night_next_s, " +
          "longest_free_s, q, goal_screen_s, goal_social_s, goal_unlocks, updated_ms) " +
          "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
        r.day, tz, r.screenS, r.screenOnS, r.socialS, r.unlocks,
        r.firstMin, r.nightS, r.nightNextS, r.longestFreeS, q, goals.screenS, goals.socialS, goals.unlocks, nowMs,
      )
    }
  }

  /** Writes one day's per-app seconds and opens; apps missing from [apps] are zeroed, then empty rows
   *  without feed blocks are deleted */
  fun putApps(
    db: SQLiteDatabase,
    day: Long,
    apps: Map<String, AppDay>,
  ) {
    val alive = HashSet<Long>()
    for ((pkg, row) in apps) {
      val id = appId(db, pkg)
      alive += id
      if (db.exec(
          "UPDATE day_app SET fg_s = ?, opens = ? WHERE day = ? AND app = ?",
          row.fgS, row.opens, day, id,
        ) == 0
      ) {
        db.exec(
          "INSERT INTO day_app(day, app, fg_s, opens) VALUES (?, ?, ?, ?)",
          day, id, row.fgS, row.opens,
        )
      }
    }
    // Apps stored for the day but absent from this compute
    val staleApps = db.select("SELECT app FROM day_app WHERE day = ?", day).use { c ->
      buildList { while (c.moveToNext()) c.getLong(0).let { if (it !in alive) add(it) } }
    }
    // Zeroed rather than deleted here so that the single delete below decides, in one place, which
    // empty rows go.
    staleApps.forEach { id ->
      db.exec(
        "UPDATE day_app SET fg_s = 0, opens = 0 WHERE day = ? AND app = ?", day, id
      )
    }
    // Apps with feed blocks that day keep a row even with no usage
    keepBlockedApps(db, day)
    // Apps zeroed above keep their row while notifs is above zero, since this method never writes
    // notifs. Feed-blocked apps keep their row even when it is all zeros.
    db.exec(
      "DELETE FROM day_app WHERE day = ? AND fg_s = 0 AND opens = 0 AND notifs = 0 " +
        "AND app NOT IN (SELECT app FROM nudge WHERE day = ? AND kind = 'feed' AND app IS NOT NULL)",
      day, day,
    )
  }

  /** Ensures a day_app row for a blocked app. True when the row is new */
  internal fun keepBlockedApp(db: SQLiteDatabase, day: Long, appId: Long): Boolean =
    db.exec("INSERT OR IGNORE INTO day_app(day, app) VALUES (?, ?)", day, appId) > 0

  private fun keepBlockedApps(db: SQLiteDatabase, day: Long) {
    db.exec("INSERT OR IGNORE INTO day_app(day, app) " +
      "SELECT DISTINCT day, app FROM nudge WHERE day = ? AND kind = 'feed' AND app IS NOT NULL", day)
  }

  fun putHours(db: SQLiteDatabase, day: Long, hours: List<HourSlot>) {
    // Old rows are cleared first, so an hour that dropped to zero loses its row. Entries past
    // index 23 are dropped.
    db.exec("DELETE FROM hour WHERE day = ?", day)
    hours.forEachIndexed { h, slot ->
      if (h in 0..23 && (slot.screenS > 0 || slot.unlocks > 0))
        db.exec(
          "INSERT INTO hour(day, h, screen_s, unlocks) VALUES (?, ?, ?, ?)",
          day, h, slot.screenS, slot.unlocks,
        )
    }
  }

  /** Rebuilds one day's counters from the nudge log and focus sessions. Focus seconds are the parts of
   *  the sessions that fall inside [startMs, endMs); a session without an end runs to its planned end,
   *  at most [nowMs] */
  fun foldCounters(
    db: SQLiteDatabase,
    day: Long,
    startMs: Long,
    endMs: Long,
    nowMs: Long,
  ) {
    val pauses = db.count("SELECT COUNT(*) FROM nudge WHERE day = ? AND kind = 'pause'", day)
    val pauseLeft =
      db.count("SELECT COUNT(*) FROM nudge WHERE day = ? AND kind = 'pause' AND outcome = 'left'", day)
    val limitHits = db.count(
      "SELECT COUNT(*) FROM nudge WHERE day = ? AND kind IN ('app_limit', 'cat_limit', 'social_limit')", day
    )
    // Counts these outcomes across every nudge kind, not only pauses.
    val snoozes = db.count(
      "SELECT COUNT(*) FROM nudge WHERE day = ? AND outcome IN ('snoozed', 'unlocked')", day
    )
    // This includes the carried count from `blocks_carry`, not only the nudge rows.
    val blocks = liveBlocks(db, day)
    // day_rule is rebuilt from scratch, so rules with no feed nudges left disappear.
    db.exec("DELETE FROM day_rule WHERE day = ?", day)
    db.exec(
      "INSERT INTO day_rule(day, rule, n) SELECT day, rule, COUNT(*) FROM nudge " +
        "WHERE day = ? AND kind = 'feed' AND rule IS NOT NULL GROUP BY day, rule", day
    )
    var focusS = 0L
    db.select(
      "SELECT started_ms, planned_s, ended_ms FROM focus_session " +
        "WHERE started_ms < ? AND (ended_ms IS NULL OR ended_ms > ?)", endMs, startMs,
    ).use { c ->
      while (c.moveToNext()) {
        val started = c.getLong(0)
        // An open session counts up to its planned end, capped at [nowMs]. planned_s is in
        // seconds, hence the 1000.
        val ended = c.longOrNull(2) ?: min(nowMs, started + c.getLong(1) * 1000)
        // This is the overlap of the session with the day. Example: a session from 23:50 to 00:20
        // on a day ending at 00:00 is credited 600 000 ms. A non-positive overlap adds nothing.
        val credited = min(ended, endMs) - max(started, startMs)
        if (credited > 0) focusS += credited
      }
    }
    // Completed sessions are counted on the day their end falls in, not the day they started.
    val focusDone = db.count(
      "SELECT COUNT(*) FROM focus_session WHERE outcome = 'done' AND ended_ms >= ? AND ended_ms < ?",
      startMs, endMs,
    )
    db.exec(
      "UPDATE day SET pauses = ?, pause_left = ?, limit_hits = ?, snoozes = ?, " +
        "blocks = ?, focus_s = ?, focus_done = ? WHERE day = ?",
      pauses, pauseLeft, limitHits, snoozes, blocks, focusS / 1000, focusDone, day,
    )
  }

  // ── cross-day carries ───────────────────────────────────────────────────────────────────────────────────────

  /** The block count stored under `blocks_carry` when it is for [day], else 0 */
  fun carriedBlocks(db: SQLiteDatabase, day: Long): Int {
    val raw = Kv.get(db, "blocks_carry") ?: return 0
    return try {
      val o = JSONObject(raw)
      val carryDay = (o.opt("day") as? Number)?.toLong()
      val n = (o.opt("n") as? Number)?.toLong() ?: 0L
      // The carry applies only to the exact day it names. A missing n gives 0, a negative n gives
      // 0, and an n above Int.MAX_VALUE is capped there.
      if (carryDay == day) n.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt() else 0
    } catch (e: JSONException) {
      0
    }
  }

  // ── grading ─────────────────────────────────────────────────────────────────────────────────────────────────

  fun setBedtimeKept(db: SQLiteDatabase, day: Long, kept: Int?) {
    db.exec("UPDATE day SET bedtime_kept = ? WHERE day = ?", kept, day)
  }

  fun setGoals(db: SQLiteDatabase, day: Long, goals: GoalSuggester.Goals) {
    db.exec(
      "UPDATE day SET goal_screen_s = ?, goal_social_s = ?, goal_unlocks = ? WHERE day = ?",
      goals.screenS, goals.socialS, goals.unlocks, day,
    )
  }

  fun setScore(db: SQLiteDatabase, day: Long, score: Int?, version: Int?, json: String?) {
    db.exec(
      "UPDATE day SET score = ?, score_v = ?, score_json = ? WHERE day = ?",
      score, version, json, day,
    )
  }

  /** Sets [bits] in the day's q */
  fun addQ(db: SQLiteDatabase, day: Long, bits: Int) {
    db.exec("UPDATE day SET q = q | ? WHERE day = ?", bits, day)
  }

  /** Clears [bits] in the day's q */
  fun clearQ(db: SQLiteDatabase, day: Long, bits: Int) {
    db.exec("UPDATE day SET q = q & ~? WHERE day = ?", bits, day)
  }

  /** Sets notifs to 0 where it is still null. True only when a row was written */
  fun setNotifsKnown(db: SQLiteDatabase, day: Long): Boolean =
    db.exec("UPDATE day SET notifs = 0 WHERE day = ? AND notifs IS NULL", day) > 0

  // ── listener log ────────────────────────────────────────────────────────────────────────────────────────────

  /** The listener states for [fromMs, toMs): the latest state before the range plus every change
   *  inside it, in time order */
  fun listenerLog(db: SQLiteDatabase, fromMs: Long, toMs: Long): List<Pair<Long, Boolean>> {
    val events = ArrayList<Pair<Long, Boolean>>()
    // The latest state before the range gives the state at [fromMs]. Without an earlier row, the
    // list starts at the first change inside the range, or is empty.
    db.select(
      "SELECT t, on_ FROM listener_log WHERE t < ? ORDER BY t DESC LIMIT 1", fromMs
    ).use { c -> if (c.moveToFirst()) events.add(c.getLong(0) to (c.getInt(1) != 0)) }
    db.select(
      "SELECT t, on_ FROM listener_log WHERE t >= ? AND t < ? ORDER BY t", fromMs, toMs
    ).use { c -> while (c.moveToNext()) events.add(c.getLong(0) to (c.getInt(1) != 0)) }
    return events
  }

  // ── screen log ──────────────────────────────────────────────────────────────────────────────────────────────

  /** Every screen event in [fromMs, toMs), ascending */
  fun screenLog(db: SQLiteDatabase, fromMs: Long, toMs: Long): List<Ev> =
    db.select(
      "SELECT t, type FROM screen_log WHERE t >= ? AND t < ? ORDER BY t", fromMs, toMs
    ).use { c -> buildList { while (c.moveToNext()) add(Ev(c.getLong(0), c.getInt(1))) } }

  /** night_next_s of one day, or 0 */
  fun nightNextS(db: SQLiteDatabase, day: Long): Long =
    db.longOf("SELECT night_next_s FROM day WHERE day = ?", day) ?: 0L

  // ── seal ────────────────────────────────────────────────────────────────────────────────────────────────────

  /** Marks the day complete, first writing [goals] when given */
  fun seal(db: SQLiteDatabase, day: Long, goals: GoalSuggester.Goals?) {
    // Goals are written before the complete flag, so a sealed day never carries its provisional
    // goals when new ones are given.
    goals?.let { setGoals(db, day, it) }
    db.exec("UPDATE day SET complete = 1 WHERE day = ?", day)
  }

  /** Stores the day's new sync hash when it changed; a complete day also gets its rev bumped.
   *  Returns whether the rev was bumped */
  fun rehash(db: SQLiteDatabase, day: Long): Boolean {
    // The hash covers the DayRow with its apps and rule blocks. Fields DayRow leaves out, such as
    // goals, tz and night_next_s, can change without changing the hash.
    val r = record(db, day) ?: return false
    val hash = SyncBatcher.syncHash(toDayRow(r, appRows(db, day), ruleBlocks(db, day)))
    if (hash == r.syncHash) return false
    // An open day only refreshes its hash. Its rev moves only once the day is complete.
    db.exec(
      "UPDATE day SET sync_hash = ?, rev = rev + ? WHERE day = ?",
      hash, if (r.complete) 1 else 0, day,
    )
    return r.complete
  }

  /**
   * A day with no row reads as not sealed.
   */
  fun isSealed(db: SQLiteDatabase, day: Long): Boolean =
    (db.longOf("SELECT complete FROM day WHERE day = ?", day) ?: 0) != 0L

  /** Deletes one day from every per-day table */
  fun deleteDay(db: SQLiteDatabase, day: Long) {
    // The day row goes last, after its per-app, per-rule and hourly rows.
    for (t in DAY_TABLES) db.exec("DELETE FROM $t WHERE day = ?", day)
  }

  /** Sets q bit 1 on every day not yet complete; returns the number of rows changed */
  fun markOpenDaysPartial(db: SQLiteDatabase): Int =
    db.exec("UPDATE day SET q = q | ? WHERE complete = 0", DayQuality.PARTIAL)

  /**
   * The stored state a Backfill pass compares a day against: q, the counters and the per-app
   * notification counts above zero
   */
  fun storedDay(db: SQLiteDatabase, day: Long): UsageRollup.Backfill.StoredDay? {
    val r = record(db, day) ?: return null
    val stored = db.select(
      "SELECT a.pkg, d.notifs FROM day_app d JOIN app a ON a.id = d.app " +
        "WHERE d.day = ? AND d.notifs > 0", day
    ).use { c -> TreeMap<String, Int>().apply { while (c.moveToNext()) put(c.getString(0), c.getInt(1)) } }
    // Only apps with notifs above zero are included, so a package missing from the map means zero
    // notifications.
    return UsageRollup.Backfill.StoredDay(
      day = day,
      q = r.q,
      counters = UsageRollup.Backfill.Counters(
        r.notifs, r.blocks, r.pauses, r.pauseLeft,
        r.limitHits, r.snoozes, r.focusS, r.focusDone,
      ),
      appNotifs = stored,
    )
  }

  /** Writes one day as produced by the Backfill pass: the computed row, its counters, its per-app rows
   *  and its hours */
  fun putBackfill(
    db: SQLiteDatabase,
    row: UsageRollup.Backfill.Row,
    tz: String,
    goals: GoalSuggester.Goals,
    nowMs: Long,
  ) {
    val d = row.result.day
    // Same insert-or-update rule as live rollups, so an existing day keeps its stored goals.
    putComputed(db, row.result, row.q, tz, goals, nowMs)
    val c = row.counters
    // Overwrites the counters, including blocks and focus, with the Backfill values rather than
    // folding them from the nudge log.
    db.exec(
      "UPDATE day SET notifs = ?, blocks = ?, pauses = ?, pause_left = ?, " +
        "limit_hits = ?, snoozes = ?, focus_s = ?, focus_done = ? WHERE day = ?",
      c.notifs, c.blocks, c.pauses, c.pauseLeft, c.limitHits, c.snoozes, c.focusS, c.focusDone, d,
    )
    // Replaces every per-app row of the day, including notification counts, with the Backfill
    // result.
    db.exec("DELETE FROM day_app WHERE day = ?", d)
    for ((pkg, a) in row.apps)
      db.exec(
        "INSERT INTO day_app(day, app, fg_s, opens, notifs) VALUES (?, ?, ?, ?, ?)",
        d, appId(db, pkg), a.fgS, a.opens, a.notifs,
      )
    // Done after the inserts so feed-blocked apps absent from [row] still get a row.
    keepBlockedApps(db, d)
    putHours(db, d, row.result.hours)
  }

  // ── destructive reset ───────────────────────────────────────────────────────────────────────────────────────

  /**
   * Drops every accumulated stat and the related keys, and sets the rollup floor to today
   */
  fun deleteAllStats(db: SQLiteDatabase, nowMs: Long) {
    // Pending counters are dropped before the tables are cleared, so nothing pending can be
    // written into the emptied tables afterwards.
    Counters.discardPending()
    // Taken before the delete; it reads the zone log, which the reset keeps.
    val floor = today(db, nowMs)
    for (t in STATS_TABLES) db.exec("DELETE FROM $t")
    // A session still running has no ended_ms and is kept, so focus in progress survives the
    // reset.
    db.exec("DELETE FROM focus_session WHERE ended_ms IS NOT NULL") // open session survives
    Kv.delete(db, "rollup_carry", "rollup_last_ms", "blocks_total", "blocks_carry",
      "best_streak_goal", "best_streak_bed", "best_streak_focus")
    // Rollups are not to rebuild days before this floor from raw logs.
    Kv.put(db, "rollup_floor_day", floor)
  }

  fun deleteAllStats(context: Context) {
    Db.get(context).write { deleteAllStats(it, System.currentTimeMillis()) }
  }

  // ── helpers ─────────────────────────────────────────────────────────────────────────────────────────────────

  private fun SQLiteDatabase.count(sql: String, vararg args: Any?): Int = longOf(sql, *args).clampInt()

  /**
   * Saturates instead of wrapping. 3 000 000 000 becomes 2 147 483 647, and null becomes 0.
   */
  private fun Long?.clampInt(): Int = (this ?: 0L).coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt()

  private fun Long.clampInt(): Int = coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt()

  private val DAY_TABLES = listOf("day_app", "day_rule", "hour", "day")

  private val STATS_TABLES = listOf(
    "day",
    "day_app",
    "day_rule",
    "hour",
    "nudge",
    "screen_log",
    "listener_log",
    "remote_day",
    "remote_day_app",
    "remote_device",
  )
}
