/*
 * Builds, for one package at one moment, the limits, usage and snooze state that enforcement
 * checks, and records snoozes and warnings for timers. facts reads settings, focus state and
 * today's snooze rows in one database read. It then takes usage either from a Snapshot rolled up
 * from raw events or from Stored day rows, and wraps each timer that applies in a TimerFacts. The
 * event snapshot is kept in shared state and reused for the same day for up to a minute. Callers
 * add live foreground seconds, measured from Facts.atElapsed, to each TimerFacts.baseS through
 * state.
 */
package com.beltavex.app.enforce

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.SystemClock
import android.util.Log

import com.beltavex.app.Prefs
import com.beltavex.app.Pro
import com.beltavex.app.config.ActiveConfig
import com.beltavex.app.core.DayMath
import com.beltavex.app.core.DayResult
import com.beltavex.app.core.EnforcementPolicy
import com.beltavex.app.core.Ev
import com.beltavex.app.core.Feature
import com.beltavex.app.core.RollupConfig
import com.beltavex.app.core.ScheduleMath
import com.beltavex.app.core.TimerSetting
import com.beltavex.app.core.TimerState
import com.beltavex.app.core.UsageRollup
import com.beltavex.app.core.ZoneSpans
import com.beltavex.app.data.Counters
import com.beltavex.app.data.Db
import com.beltavex.app.data.PolicyRepo
import com.beltavex.app.data.UsageRepo
import com.beltavex.app.notify.Notifier
import com.beltavex.app.usage.AppCatalog
import com.beltavex.app.usage.UsageCollector

/** App, category and social-limit timers for one app */
object Timers {

  /**
   * Kind used for the social daily limit's rows; paired with TARGET_SOCIAL it is the key for
   * timerDays lookups, and snooze uses it to skip cancelling a timer warning.
   */
  const val KIND_SOCIAL = "social"

  /** Target of the social limit timer */
  const val TARGET_SOCIAL = "social"

  private const val TAG = "NoScrollEnforce"

  /** What enforcement needs to know about one package */
  class Facts(
    val pkg: String,
    val label: String,
    val today: Long,
    /** Elapsed clock baseline that live foreground seconds are measured on */
    val atElapsed: Long,
    val alwaysAllowed: Set<String>,
    val isSocial: Boolean,
    val focus: FocusController.Active?,
    val appTimer: TimerFacts?,
    val categoryTimer: TimerFacts?,
    val socialLimit: TimerFacts?,
    val socialBaseS: Long,
    val opensToday: Int
  )

  /** One timer's limit, usage and snooze state */
  class TimerFacts(
    val kind: String,
    val target: String,
    val name: String,
    val limitS: Long,
    /** Foreground seconds today excluding time since atElapsed */
    val baseS: Long,
    val snoozesLeft: Int,
    val snoozeUntilElapsed: Long,
    val warned: Boolean
  ) {
    /**
     * Adds live seconds to the stored base and clamps negative live values to zero: baseS 1200
     * with liveS 90 gives usedS 1290, and liveS -5 leaves it at 1200.
     */
    fun state(liveS: Long): TimerState = TimerState(
      kind,
      target,
      limitS,
      baseS + liveS.coerceAtLeast(0L),
      snoozesLeft,
      snoozeUntilElapsed,
      warned
    )
  }

  /**
   * Last event snapshot; snapshot reads it, replaces it, and hands it back as the usage source, so
   * its atElapsed becomes Facts.atElapsed on a cache hit.
   */
  private var cached: Snapshot? = null

  /** How long a usage snapshot is reused */
  private const val CACHE_MS = 60_000L

  /**
   * Works on the application context and turns any RuntimeException from reading into a logged
   * warning and a null result, so callers must cope with no facts.
   */
  fun facts(context: Context, pkg: String, nowWall: Long, reqElapsed: Long, access: Boolean): Facts? =
    try {
      read(context.applicationContext, pkg, nowWall, reqElapsed, access)
    } catch (e: RuntimeException) {
      Log.w(TAG, "facts: ${e.javaClass.simpleName}")
      null
    }

  private fun read(app: Context, pkg: String, nowWall: Long, reqElapsed: Long, access: Boolean): Facts {
    val prefs = Prefs(app)
    val config = ActiveConfig.current()
    val focus = FocusController.current(app, nowWall, reqElapsed)
    // Counters are flushed only when usage access is missing or the SDK is below 28, the two cases
    // in which stored day rows or the stored screen log feed the usage read.
    if (!access || Build.VERSION.SDK_INT < 28) Counters.flushNow(app)

    val label = AppCatalog.label(app, pkg)

    return Db.get(app).read { db ->
      val zones = UsageRepo.zones(db, nowWall)
      val today = DayMath.dayOf(nowWall, zones)
      val alwaysAllowed = PolicyRepo.alwaysAllowed(db)
      val isSocial = pkg in AppCatalog.socialSet(app, db, listOf(pkg), config)

      /* Today's snooze and warning state per timer */
      val timerDays = PolicyRepo.timerDays(db, today)
        .associateBy { Pair(it.kind, it.target) }

      /* Read the Pro flag once */
      val unlimited = Pro.allows(app, Feature.UNLIMITED_TIMERS)

      // The weekday and the unlimited flag together decide which stored timers are in force today.
      val weekday = ScheduleMath.weekdayOf(today)
      val timers = settings(db)
      val effectiveTimers = EnforcementPolicy.appTimersInForce(timers, unlimited, weekday)
      // Only the first in-force timer whose target is this package is used.
      val appTimer = effectiveTimers.firstOrNull { it.target == pkg }
      // Categories are resolved only with the unlimited-timers feature; the app's stored category
      // wins over the automatic one.
      val category = if (unlimited) {
        UsageRepo.app(db, pkg)?.cat ?: AppCatalog.automaticCategory(app, pkg, config)
      } else null
      val categoryTimer = EnforcementPolicy.categoryTimerInForce(timers, category, unlimited, weekday)

      /* Usage is read only when some timer applies or the app is social; without access, or
       * without events, it falls back to the stored day rows
       */
      val socialHere = isSocial && Pro.allows(app, Feature.SOCIAL_LIMIT) && prefs.dailyLimitMin > 0
      // Social apps need usage even without a social limit, since socialBaseS and opensToday are
      // reported. When access is on but the snapshot is null because the event query failed,
      // Stored rows are used; for a non-social app with no timer, usage stays null and every count
      // is zero.
      val usage = if (appTimer == null && categoryTimer == null && !isSocial) null
        else (if (access) snapshot(app, db, prefs, config, nowWall, reqElapsed) else null)
        ?: Stored(db, today, reqElapsed)

      val socialBase = if (isSocial) (usage?.socialS() ?: 0L) else 0L

      Facts(
        pkg = pkg,
        label = label,
        today = today,
        atElapsed = usage?.atElapsed ?: reqElapsed,
        alwaysAllowed = alwaysAllowed,
        isSocial = isSocial,
        focus = focus,
        appTimer = appTimer?.let {
          // A missing day row means no snoozes used yet and no warning sent.
          val row = timerDays[Pair(it.kind, it.target)]
          TimerFacts(
            it.kind,
            it.target,
            label,
            it.limitMin * 60L,
            usage?.fgS(pkg) ?: 0L,
            EnforcementPolicy.snoozesLeft(it.snoozesPerDay, row?.snoozes ?: 0),
            snoozeUntil(timerDays, app, reqElapsed, it.kind, it.target),
            row?.warned ?: false
          )
        },
        categoryTimer = categoryTimer?.let {
          // Every stored app whose category equals the timer target counts; the set keeps the
          // tapped app from being added twice.
          val members = mutableSetOf<String>()
          UsageRepo.apps(db).forEach { row -> if (row.cat == it.target) members.add(row.pkg) }
          /* The tapped app always counts toward its category */
          members.add(pkg)
          val row = timerDays[Pair(it.kind, it.target)]
          TimerFacts(
            it.kind,
            it.target,
            AppCatalog.categoryLabel(app, it.target),
            it.limitMin * 60L,
            usage?.sumS(members) ?: 0L,
            EnforcementPolicy.snoozesLeft(it.snoozesPerDay, row?.snoozes ?: 0),
            snoozeUntil(timerDays, app, reqElapsed, it.kind, it.target),
            row?.warned ?: false
          )
        },
        socialLimit = if (!socialHere) null else {
          // The daily minutes become seconds, and the base is socialBase, the social total for the
          // day rather than this package alone.
          val row = timerDays[Pair(KIND_SOCIAL, TARGET_SOCIAL)]
          TimerFacts(
            KIND_SOCIAL,
            TARGET_SOCIAL,
            label,
            prefs.dailyLimitMin * 60L,
            socialBase,
            EnforcementPolicy.snoozesLeft(
              EnforcementPolicy.socialSnoozesPerDay(prefs.allowLimitSnooze),
              row?.snoozes ?: 0
            ),
            snoozeUntil(timerDays, app, reqElapsed, KIND_SOCIAL, TARGET_SOCIAL),
            row?.warned ?: false
          )
        },
        socialBaseS = socialBase,
        opensToday = if (isSocial) (usage?.opens(pkg) ?: 0) else 0
      )
    }
  }

  private fun snoozeUntil(
    timerDays: Map<Pair<String, String>, PolicyRepo.TimerDay>,
    context: Context,
    nowElapsed: Long,
    kind: String,
    target: String
  ): Long {
    // Without a day row for this timer there is no snooze, so 0 is returned.
    val row = timerDays[Pair(kind, target)] ?: return 0L
    // The stored boot count goes with the elapsed deadline, because elapsed time restarts at boot.
    // SNOOZE_MS is the same five-minute length that snooze sets.
    return if (EnforceIo.running(
        context,
        row.snoozeUntilElapsed,
        row.snoozeBoot,
        nowElapsed,
        EnforcementPolicy.SNOOZE_MS
      )
    )
      row.snoozeUntilElapsed
    else 0L
  }

  /**
   * Common view over event-based and stored usage; atElapsed is the elapsed time the returned
   * seconds are counted up to.
   */
  private interface Usage {
    fun fgS(pkg: String): Long
    fun sumS(pkgs: Set<String>): Long
    fun socialS(): Long
    fun opens(pkg: String): Int
    val atElapsed: Long
  }

  /** Usage from the stored day rows */
  private class Stored(
    private val db: SQLiteDatabase,
    private val today: Long,
    override val atElapsed: Long
  ) : Usage {
    /**
     * Each call runs its own query; nothing is cached here, unlike Snapshot.
     */
    override fun fgS(pkg: String): Long = UsageRepo.appDay(db, pkg, today)?.fgS?.toLong() ?: 0L
    override fun sumS(pkgs: Set<String>): Long {
      var total = 0L
      UsageRepo.appRows(db, today).forEach { if (it.pkg in pkgs) total += it.fgS }
      return total
    }
    override fun socialS(): Long = UsageRepo.socialS(db, today)
    override fun opens(pkg: String): Int = UsageRepo.appDay(db, pkg, today)?.opens ?: 0
  }

  /** Usage computed from raw events; the day rollup is computed at most once */
  private class Snapshot(
    val today: Long,
    override val atElapsed: Long,
    private val events: List<Ev>,
    private val cfg: RollupConfig,
    private val zones: ZoneSpans,
    private val fromMs: Long
  ) : Usage {
    /**
     * fg keeps per-package seconds already computed; dayDone separates a day not yet rolled up
     * from one rolled up with no row for today, so a null day is not recomputed.
     */
    private val fg = HashMap<String, Long>()
    private var day: DayResult? = null
    private var dayDone = false

    override fun fgS(pkg: String): Long =
      fg.getOrPut(pkg) { UsageRollup.appForegroundS(events, pkg, cfg, zones, fromMs) }

    override fun sumS(pkgs: Set<String>): Long {
      val apps = day()?.apps ?: return 0L
      return pkgs.sumOf { apps[it]?.fgS ?: 0L }
    }

    override fun socialS(): Long = day()?.socialS ?: 0L

    override fun opens(pkg: String): Int = day()?.apps?.get(pkg)?.opens ?: 0

    private fun day(): DayResult? {
      if (!dayDone) {
        // Only today is requested, and a day missing from the result stays null.
        day = UsageRollup.run(events, listOf(today), cfg, zones, fromMs)
          .days.firstOrNull { it.day == today }
        dayDone = true
      }
      return day
    }
  }

  private fun snapshot(
    app: Context,
    db: SQLiteDatabase,
    prefs: Prefs,
    config: ActiveConfig.Snapshot,
    nowWall: Long,
    nowElapsed: Long
  ): Snapshot? {
    /* Reuse the cached snapshot for the same day within CACHE_MS */
    val zonesNow = UsageRepo.zones(db, nowWall)
    val currentDay = DayMath.dayOf(nowWall, zonesNow)
    cached?.let {
      // A negative age, such as an elapsed time earlier than the cached one, fails the range check
      // and forces a new snapshot, as does a change of day.
      val age = nowElapsed - it.atElapsed
      if (it.today == currentDay && age in 0 until CACHE_MS) return it
    }

    /* Events from the start of the previous day */
    val fromMs = DayMath.dayStart(currentDay, zonesNow) - DayMath.DAY_MS
    // A failed query returns null without touching the cache, so read falls back to stored rows.
    var events = UsageCollector(app).query(fromMs, nowWall) ?: return null
    // Below SDK 28 the stored screen log is merged into the events before rolling up.
    if (Build.VERSION.SDK_INT < 28) {
      events = UsageRollup.merge(events, UsageRepo.screenLog(db, fromMs, nowWall))
    }

    val schedule = Bedtime.schedule(prefs)
    val packages = buildSet {
      // The social set is computed over every package seen in the events, skipping empty names.
      events.forEach { ev -> if (ev.pkg.isNotEmpty()) add(ev.pkg) }
    }
    val cfg = RollupConfig(
      excluded = AppCatalog.excluded(app, config),
      social = AppCatalog.socialSet(app, db, packages, config),
      nightWindows = { ts: Long -> ScheduleMath.nightWindow(ts, zonesNow, schedule) },
      openGapS = config.openGapS.coerceIn(10, 600),
      sdkInt = Build.VERSION.SDK_INT,
      nowMs = nowWall
    )
    // The new snapshot replaces the cache, stamped with the request's elapsed time.
    return Snapshot(currentDay, nowElapsed, events, cfg, zonesNow, fromMs).also { cached = it }
  }

  /** Stored timers as core settings */
  fun settings(db: SQLiteDatabase): List<TimerSetting> =
    PolicyRepo.timers(db).map { row ->
      TimerSetting(
        row.kind,
        row.target,
        row.limitMin,
        row.days,
        row.snoozesPerDay,
        row.enabled,
        row.updatedMs
      )
    }

  fun save(db: SQLiteDatabase, t: PolicyRepo.Timer, nowMs: Long) {
    val prev = PolicyRepo.timer(db, t.kind, t.target)
    // An existing timer keeps its stored updatedMs; only a new timer gets nowMs.
    PolicyRepo.putTimer(db, t, nowMs = prev?.updatedMs ?: nowMs)
  }

  fun setEnabled(db: SQLiteDatabase, kind: String, target: String, enabled: Boolean) {
    /* Keeps the stored updatedMs */
    val row = PolicyRepo.timer(db, kind, target) ?: return
    // Does nothing when no timer row exists for kind and target.
    PolicyRepo.setTimerEnabled(db, kind, target, enabled, nowMs = row.updatedMs)
  }

  /** Snoozes a timer for five minutes */
  fun snooze(context: Context, kind: String, target: String) {
    val app = context.applicationContext
    // Elapsed time is read before posting, so the deadline counts from the call rather than from
    // when the background work runs.
    val now = SystemClock.elapsedRealtime()
    EnforceIo.post {
      // The boot count is stored with the deadline so snoozeUntil can pair them later.
      val boot = EnforceIo.bootCount(app)
      Db.get(app).write {
        PolicyRepo.useSnooze(
          it,
          UsageRepo.today(it),
          kind,
          target,
          now + EnforcementPolicy.SNOOZE_MS,
          boot
        )
      }
      // Social limits skip the timer-warning cancel; every other kind has its warning cancelled
      // once the snooze is stored.
      if (kind != KIND_SOCIAL) Notifier.cancelTimerWarning(app, kind, target)
    }
  }

  fun warn(context: Context, day: Long, t: TimerState, name: String) {
    val app = context.applicationContext
    EnforceIo.post {
      /* Minutes left, rounded up and kept between 1 and 5 */
      val left = ((t.limitS - t.usedS + 59) / 60).toInt().coerceIn(1, 5)
      Notifier.timerWarning(app, t.kind, t.target, name, left)
      // The day's row is marked warned after the notification is posted, and read reports it
      // through TimerFacts.warned.
      Db.get(app).write { PolicyRepo.setWarned(it, day, t.kind, t.target) }
    }
  }
}
