package com.beltavex.app.notify

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.SystemClock
import android.util.Log
import com.beltavex.app.Prefs
import com.beltavex.app.Pro
import com.beltavex.app.core.ApiJson
import com.beltavex.app.core.DayMath
import com.beltavex.app.core.Feature
import com.beltavex.app.core.Schedule
import com.beltavex.app.core.ScheduleMath
import com.beltavex.app.core.ZoneSpans
import com.beltavex.app.data.Db
import com.beltavex.app.data.Kv
import com.beltavex.app.data.PolicyRepo
import java.time.ZoneId
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max

/**
 * Arms the weekly report, wind-down, morning-summary, focus-end and
 * scheduling-edge alarms.
 */
object Alarms {
  private const val TAG = "NoScrollAlarms"

  // ── actions ────────────────────────────────────────────────────────────

  /** Action of every alarm broadcast; [EXTRA_CODE] tells them apart. */
  const val ACTION_ALARM = "com.beltavex.app.notify.ALARM"

  const val ACTION_START_BEDTIME = "com.beltavex.app.notify.START_BEDTIME"

  // Request codes are identities, not data; a stable set keeps
  // cancel-then-set an update rather than a leak of stacked alarms.
  const val REPORT = 2001
  const val WIND_DOWN = 2002
  const val MORNING = 2003
  const val FOCUS_END = 2004
  const val EDGE = 2005

  const val START_BEDTIME = -1

  const val EXTRA_CODE = "code"

  // ── tunables ───────────────────────────────────────────────────────────

  /** Minutes after a blocking window ends that the morning summary is due. */
  const val MORNING_DELAY_MIN = 10

  /** How late a missed morning summary may still be delivered ([morningSlot]). */
  const val MORNING_KEEP_MS = 3L * 60 * 60_000 + 50 * 60_000

  /**
   * A fired mark further than this ahead of now is ignored by [pick], so a
   * clock set back cannot hold an alarm off.
   */
  internal const val FIRED_AHEAD_MS = 24L * 60 * 60_000

  /** Width of the window `setWindow` may deliver an inexact alarm in. */
  const val WINDOW_MS = 15L * 60_000

  /**
   * A single thread runs queued re-arms one at a time, in order. Daemon, so it never keeps the
   * process alive.
   */
  internal val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
    Thread(r, "noscroll-notify").apply { isDaemon = true }
  }

  private val armLock = Any()

  /**
   * Works out which alarms should exist and arms or cancels each one.
   * Serialised so concurrent re-arms cannot interleave.
   */
  fun rearm(context: Context) {
    val app = context.applicationContext
    try {
      synchronized(armLock) {
        // One timestamp for the whole pass, so every slot is measured against the same instant.
        arm(app, System.currentTimeMillis())
      }
    } catch (e: Exception) {
      // A failing pass is logged and leaves earlier alarms as they were instead of throwing to the
      // caller.
      Log.w(TAG, "rearm: ${e.javaClass.simpleName}")
    }
  }

  /** Runs [rearm] off the calling thread, on a single background thread. */
  fun rearmSoon(context: Context) {
    // The application context is captured, so a queued task never holds an Activity.
    val app = context.applicationContext
    executor.execute { rearm(app) }
  }

  /** Record that [code] fired at [atMs], without re-arming. */
  internal fun markFired(context: Context, code: Int, atMs: Long) {
    try {
      // apply() writes in the background; the mark is visible in memory at once.
      Notifier.state(context).edit().putLong(firedKey(code), atMs).apply()
    } catch (e: RuntimeException) {
      Log.w(TAG, "fired $code: ${e.javaClass.simpleName}")
    }
  }

  /** When [code] last fired, if ever. */
  private fun firedAt(sp: SharedPreferences, code: Int): Long? =
    if (sp.contains(firedKey(code))) sp.getLong(firedKey(code), 0) else null

  /**
   * One key per alarm, e.g. "fired_2001" for REPORT.
   */
  private fun firedKey(code: Int) = "fired_$code"

  /**
   * Arms the end of a focus session at [atMs]; a time already past cancels
   * the alarm instead.
   */
  fun setFocusEnd(context: Context, atMs: Long) {
    val app = context.applicationContext
    try {
      val am = app.getSystemService(AlarmManager::class.java) ?: return
      // A time not in the future becomes null, which cancels.
      armFocusEnd(am, app, atMs.takeIf { it > System.currentTimeMillis() })
    } catch (e: RuntimeException) {
      Log.w(TAG, "focus end: ${e.javaClass.simpleName}")
    }
  }

  /** Cancels the focus-session end alarm. */
  fun cancelFocusEnd(context: Context) {
    val app = context.applicationContext
    try {
      val am = app.getSystemService(AlarmManager::class.java) ?: return
      armFocusEnd(am, app, null)
    } catch (e: RuntimeException) {
      Log.w(TAG, "focus end: ${e.javaClass.simpleName}")
    }
  }

  private fun arm(app: Context, now: Long) {
    // Channels exist before any alarm can post.
    Channels.ensure(app)
    val am = app.getSystemService(AlarmManager::class.java) ?: return
    val zones = ZoneSpans.of(ZoneId.systemDefault())
    val settings = Settings(app)
    val prefs = Prefs(app)
    val bedtime = bedtime(prefs)
    // Bedtime is enforced only where Pro allows it.
    val enforceSleep = bedtime != null && Pro.allows(app, Feature.BEDTIME)
    val state = Notifier.state(app)

    val pendingReport =
      if (settings.reportOn) {
        reportSlot(
          now,
          firedAt(state, REPORT),
          settings.reportDay,
          settings.reportMin,
          zones,
        )
      } else {
        null
      }
    // A null slot cancels, so switching a notification off also removes an alarm armed earlier.
    inexact(am, app, REPORT, pendingReport?.atMs)

    val winddownMin = settings.winddownMin
    val pendingWindDown =
      if (bedtime != null && winddownMin > 0) {
        windDownSlot(
          now,
          firedAt(state, WIND_DOWN),
          bedtime,
          winddownMin,
          zones,
        )
      } else {
        null
      }
    inexact(am, app, WIND_DOWN, pendingWindDown?.atMs)

    val pendingMorning =
      if (bedtime != null &&
        enforceSleep &&
        settings.morningSummary
      ) {
        morningSlot(now, firedAt(state, MORNING), bedtime, zones)
      } else {
        null
      }
    inexact(am, app, MORNING, pendingMorning?.atMs)

    armFocusEnd(am, app, focusEnd(app, now))

    val schedules =
      buildList {
        // Wind-down uses bedtime without the Pro check, but bedtime edges are armed only when it
        // is enforced.
        if (bedtime != null && enforceSleep) add(bedtime)
        if (Pro.allows(app, Feature.FOCUS_SCHEDULES)) {
          addAll(focusSchedules(app))
        }
      }
    val edge = nextEdge(now, schedules, zones)
    val edgePi = pending(app, EDGE)
    if (edge == null) {
      am.cancel(edgePi)
    } else {
      // The edge alarm may fire in Doze, so blocking starts and stops close to the minute, unlike
      // the windowed notification alarms.
      exactWhileIdle(am, edge, edgePi)
    }
  }

  private fun armFocusEnd(am: AlarmManager, app: Context, at: Long?) {
    val pi = pending(app, FOCUS_END)
    if (at == null) am.cancel(pi) else exactWhileIdle(am, at, pi)
  }

  /** Exact when the phone lets the app set exact alarms, else the inexact idle-allowed call. */
  private fun exactWhileIdle(am: AlarmManager, at: Long, pi: PendingIntent) =
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()) {
      am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
    } else {
      am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
    }

  /**
   * The end of the stored focus session, if it is still ahead. While the
   * device has not rebooted since the session was saved, the end is taken
   * from elapsed time, so a wall-clock change does not move it.
   */
  private fun focusEnd(app: Context, now: Long): Long? {
    // With no stored session or no endsAt, the result is null and the focus-end alarm is
    // cancelled.
    val v = ApiJson.parse(Db.get(app).read { Kv.get(it, "focus.active") }) ?: return null
    val endsAt = v.long("endsAt") ?: return null
    var at = endsAt
    val elapsed = v.long("endsElapsed")
    val boot = v.int("boot")
    // bootCount returns -1 when the count is unreadable, so -1 never counts as a match; otherwise
    // a saved -1 would seem to match.
    if (elapsed != null && boot != null && boot != -1 && boot == bootCount(app)) {
      // Remaining elapsed time added to the wall clock. Example: endsElapsed 5,000,000,
      // elapsedRealtime 4,400,000, so the end is now + 600,000 ms (ten minutes).
      at = elapsed - SystemClock.elapsedRealtime() + now
    }
    return at.takeIf { it > now }
  }

  /** The enabled focus schedules, with their minutes clamped to the day. */
  private fun focusSchedules(app: Context): List<Schedule> =
    Db
      .get(app)
      .read { PolicyRepo.schedules(it) }
      .filter { it.enabled }
      .map { Schedule(minuteOfDay(it.startMin), minuteOfDay(it.endMin), it.days and ScheduleMath.ALL_DAYS) }

  private fun bootCount(app: Context): Int =
    try {
      android.provider.Settings.Global.getInt(
        app.contentResolver,
        android.provider.Settings.Global.BOOT_COUNT,
        -1,
      )
    } catch (_: RuntimeException) {
      -1
    }

  // ── pure date math ─────────────────────────────────────────────────────

  /** The user's saved bedtime window, as a blocking schedule. */
  internal fun bedtime(prefs: Prefs): Schedule? =
    if (prefs.sleepEnabled) {
      Schedule(minuteOfDay(prefs.sleepStart), minuteOfDay(prefs.sleepEnd), prefs.sleepDays and ScheduleMath.ALL_DAYS)
    } else {
      null
    }

  /**
   * Example: 1440 becomes 1439 and −5 becomes 0.
   */
  private fun minuteOfDay(m: Int): Int = m.coerceIn(0, 24 * 60 - 1)

  /** An alarm time and the day it belongs to. */
  internal data class Slot(
    val day: Long,
    val atMs: Long,
  )

  /**
   * Looks for the next slot after the last fire or, failing that, after
   * `now − keepMs`, so a slot missed by less than [keepMs] is still
   * delivered late.
   */
  internal fun pick(
    nowMs: Long,
    keepMs: Long,
    firedMs: Long?,
    next: (Long) -> Slot?,
  ): Slot? {
    val base = nowMs - keepMs
    // A fire mark wins over now − keep only when it is later, so a slot already delivered is not
    // picked again. A mark more than a day ahead of now is treated as absent. Example: keep two
    // days, fired yesterday at 18:00, so the search starts there and skips that same slot.
    val accept = if (firedMs != null && firedMs - nowMs <= FIRED_AHEAD_MS) max(base, firedMs) else base
    return next(accept)
  }

  /** The weekly report's slot, up to two days late. */
  internal fun reportSlot(
    nowMs: Long,
    firedMs: Long?,
    weekday: Int,
    minute: Int,
    zones: ZoneSpans,
  ): Slot? =
    pick(nowMs, Reports.CATCH_UP_MS, firedMs) { accept ->
      nextWeekly(accept, weekday, minute, zones)
    }

  /** The wind-down slot, at most [leadMin] late. */
  internal fun windDownSlot(
    nowMs: Long,
    firedMs: Long?,
    s: Schedule,
    leadMin: Int,
    zones: ZoneSpans,
  ): Slot? =
    pick(nowMs, leadMin * 60_000L, firedMs) { accept ->
      nextWindDown(accept, s, leadMin, zones)
    }

  /** The morning-summary slot, at most [MORNING_KEEP_MS] late. */
  internal fun morningSlot(
    nowMs: Long,
    firedMs: Long?,
    s: Schedule,
    zones: ZoneSpans,
  ): Slot? =
    pick(nowMs, MORNING_KEEP_MS, firedMs) { accept ->
      nextMorning(accept, s, zones)
    }

  /**
   * The next occurrence of [weekday] at [minute], strictly after [nowMs].
   *
   * Each candidate day is timed on its own rather than by adding a week, so
   * a DST change does not shift the chosen minute.
   */
  internal fun nextWeekly(
    nowMs: Long,
    weekday: Int,
    minute: Int,
    zones: ZoneSpans,
  ): Slot? {
    val today = DayMath.dayOf(nowMs, zones)
    // Eight days, so when today's occurrence has passed, the same weekday next week is still
    // found.
    for (day in today..today + 7) {
      if (ScheduleMath.weekdayOf(day) != weekday) continue
      val at = DayMath.at(day, minute, zones)
      if (at > nowMs) return Slot(day, at)
    }
    return null
  }

  /** The most recent occurrence of [weekday] at [minute], at or before [nowMs]. */
  internal fun lastWeekly(
    nowMs: Long,
    weekday: Int,
    minute: Int,
    zones: ZoneSpans,
  ): Slot? {
    val today = DayMath.dayOf(nowMs, zones)
    // Eight days back, so a weekday whose time today is still ahead is found a week earlier.
    for (day in today downTo today - 7) {
      if (ScheduleMath.weekdayOf(day) != weekday) continue
      val at = DayMath.at(day, minute, zones)
      if (at <= nowMs) return Slot(day, at)
    }
    return null
  }

  /** The next time this blocking window begins, strictly after [nowMs]. */
  internal fun nextStart(
    nowMs: Long,
    s: Schedule,
    zones: ZoneSpans,
  ): Slot? {
    // An equal start and end gives an empty window, which has no start to announce.
    if (s.startMin == s.endMin) return null
    val today = DayMath.dayOf(nowMs, zones)
    // Ten days from yesterday cover every weekday in the mask at least once, whatever day it is
    // now.
    for (day in (today - 1)..(today + 8)) {
      if (!ScheduleMath.isOn(s.daysMask, ScheduleMath.weekdayOf(day))) continue
      val at = DayMath.at(day, s.startMin, zones)
      if (at > nowMs) return Slot(day, at)
    }
    return null
  }

  /** The next time this window opens, less [leadMin] of warning. */
  internal fun nextWindDown(
    nowMs: Long,
    s: Schedule,
    leadMin: Int,
    zones: ZoneSpans,
  ): Slot? {
    val lead = leadMin * 60_000L
    // Searching from now + lead keeps the warning after nowMs. windDownSlot passes accept = now −
    // lead, so this becomes nextStart(now), and a missed warning is still sent until the window
    // actually opens.
    val next = nextStart(nowMs + lead, s, zones) ?: return null
    return Slot(next.day, next.atMs - lead)
  }

  /** The next end of this window, offset to come ten minutes after it. */
  internal fun nextMorning(
    nowMs: Long,
    s: Schedule,
    zones: ZoneSpans,
  ): Slot? {
    // An empty window never ends, so no summary is due.
    if (s.startMin == s.endMin) return null
    val today = DayMath.dayOf(nowMs, zones)
    for (day in (today - 1)..(today + 9)) {
      val night = ScheduleMath.instanceEndingOn(day, s, zones) ?: continue
      val at = night.endMs + MORNING_DELAY_MIN * 60_000L
      // The slot's day is the day the window ends on, not the day it began.
      if (at > nowMs) return Slot(day, at)
    }
    return null
  }

  /** When the most recent blocking window closed, on or before [nowMs]. */
  internal fun lastEnd(
    nowMs: Long,
    s: Schedule,
    zones: ZoneSpans,
  ): Slot? {
    // An empty window never closed.
    if (s.startMin == s.endMin) return null
    val today = DayMath.dayOf(nowMs, zones)
    for (day in today downTo today - 8) {
      val night = ScheduleMath.instanceEndingOn(day, s, zones) ?: continue
      if (night.endMs <= nowMs) return Slot(day, night.endMs)
    }
    return null
  }

  /** The earliest edge — start or end — any schedule produces, or null. */
  internal fun nextEdge(
    nowMs: Long,
    schedules: List<Schedule>,
    zones: ZoneSpans,
  ): Long? {
    var best: Long? = null
    val today = DayMath.dayOf(nowMs, zones)
    for (s in schedules) {
      // A schedule with no days set produces no edges.
      if (s.daysMask and ScheduleMath.ALL_DAYS == 0) continue
      for (day in (today - 1)..(today + 9)) {
        val night = ScheduleMath.instanceEndingOn(day, s, zones) ?: continue
        // Both the start and the end of each instance are candidates; the earliest one strictly
        // after nowMs wins across all schedules.
        for (edge in longArrayOf(night.startMs, night.endMs)) {
          if (edge > nowMs && (best == null || edge < best!!)) best = edge
        }
      }
    }
    return best
  }

  // ── scheduling ─────────────────────────────────────────────────────────

  private fun inexact(
    am: AlarmManager,
    app: Context,
    code: Int,
    atMs: Long?,
  ) {
    val pi = pending(app, code)
    if (atMs == null) {
      am.cancel(pi)
    } else {
      am.setWindow(AlarmManager.RTC_WAKEUP, atMs, WINDOW_MS, pi)
    }
  }

  private fun pending(
    app: Context,
    code: Int,
  ): PendingIntent {
    val intent =
      Intent(app, AlarmReceiver::class.java)
        .setAction(ACTION_ALARM)
        .putExtra(EXTRA_CODE, code)
    // Intent extras do not count when PendingIntents are matched, so the request code alone keeps
    // each alarm separate and lets cancel find the right one.
    return PendingIntent.getBroadcast(
      app,
      code,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
  }

  // ── Settings ───────────────────────────────────────────────────────────

  /** Notification preferences, kept in plain SharedPreferences. */
  class Settings(
    context: Context,
  ) {
    private val sp = context.applicationContext.getSharedPreferences("noscroll", Context.MODE_PRIVATE)

    var reportOn: Boolean
      get() = sp.getBoolean(KEY_REPORT_ON, true)
      set(v) {
        sp.edit().putBoolean(KEY_REPORT_ON, v).apply()
      }

    var reportDay: Int
      get() = sp.getInt(KEY_REPORT_DAY, DEFAULT_REPORT_DAY).coerceIn(0, 6)
      set(v) {
        sp.edit().putInt(KEY_REPORT_DAY, v.coerceIn(0, 6)).apply()
      }

    var reportMin: Int
      get() = sp.getInt(KEY_REPORT_MIN, DEFAULT_REPORT_MIN).coerceIn(0, LAST_MINUTE)
      set(v) {
        sp.edit().putInt(KEY_REPORT_MIN, v.coerceIn(0, LAST_MINUTE)).apply()
      }

    /** How long before a window opens it is announced. 0 turns it off. */
    var winddownMin: Int
      get() = sp.getInt(KEY_WINDDOWN_MIN, DEFAULT_WINDDOWN_MIN).coerceIn(0, MAX_WINDDOWN_MIN)
      set(v) {
        sp.edit().putInt(KEY_WINDDOWN_MIN, v.coerceIn(0, MAX_WINDDOWN_MIN)).apply()
      }

    var morningSummary: Boolean
      get() = sp.getBoolean(KEY_MORNING_SUMMARY, true)
      set(v) {
        sp.edit().putBoolean(KEY_MORNING_SUMMARY, v).apply()
      }

    companion object {
      const val KEY_REPORT_ON = "report_on"
      const val KEY_REPORT_DAY = "report_day"
      const val KEY_REPORT_MIN = "report_min"
      const val KEY_WINDDOWN_MIN = "winddown_min"
      const val KEY_MORNING_SUMMARY = "morning_summary"

      const val DEFAULT_REPORT_DAY = 6
      /**
       * 1080, i.e. 18:00.
       */
      const val DEFAULT_REPORT_MIN = 18 * 60
      const val DEFAULT_WINDDOWN_MIN = 30

      const val MAX_WINDDOWN_MIN = 60

      /** The wind-down lead times offered. */
      val WINDDOWN_CHOICES = listOf(0, 15, 30, MAX_WINDDOWN_MIN)

      /**
       * 1439, the last minute of a day.
       */
      private const val LAST_MINUTE = 23 * 60 + 59
    }
  }
}
