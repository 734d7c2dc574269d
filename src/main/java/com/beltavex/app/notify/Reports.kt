package com.beltavex.app.notify

import android.content.Context
import android.text.format.DateFormat
import android.util.Log
import com.beltavex.app.Prefs
import com.beltavex.app.Pro
import com.beltavex.app.core.DayMath
import com.beltavex.app.core.Feature
import com.beltavex.app.core.Streaks
import com.beltavex.app.core.UsageRollup
import com.beltavex.app.core.WeeklyReport
import com.beltavex.app.core.ZoneSpans
import com.beltavex.app.data.Db
import com.beltavex.app.data.Kv
import com.beltavex.app.data.UsageRepo
import com.beltavex.app.usage.RollupRunner
import com.beltavex.app.usage.UsageAccess
import java.time.ZoneId

/**
 * Two past-tense digests: yesterday's bedtime outcome (morning) and the past
 * week's numbers (weekly). Both are derived from the rollup, and both still
 * post when late: the weekly report within [CATCH_UP_MS] of its slot, the
 * morning card within [MORNING_LATE_MS] of bedtime's end.
 */
object Reports {
    /** How long after its scheduled slot a weekly report may still post (48 h). */
    const val CATCH_UP_MS = 172_800_000L

    /** How long after bedtime ends the morning card may still post (4 h). */
    const val MORNING_LATE_MS = 14_400_000L

    /**
     * How far back history reaches for streaks and the weekly report, counted in days.
     */
    private const val HISTORY_DAYS = 1096L

    /**
     * Each step has its own try, so a failed report never skips the blocking check. Rearming runs
     * after both regardless.
     */
    fun afterCollect(context: Context) {
        val app = context.applicationContext
        try {
            Channels.ensure(app)
            postWeeklyIfDue(app, System.currentTimeMillis())
        } catch (e: Exception) {
            Log.w(TAG, "report: ${e.javaClass.simpleName}")
        }
        try {
            Notifier.checkBlocking(app)
        } catch (e: Exception) {
            Log.w(TAG, "blocking: ${e.javaClass.simpleName}")
        }
        Alarms.rearm(app)
    }

    /**
     * The weekly alarm fired. Only when a report is owed, refresh the rollup
     * first and then try to post it.
     */
    internal fun onReportAlarm(app: Context) {
        // This check is cheap and runs first, so the rollup is only refreshed when a report is
        // owed.
        if (unpostedDay(app, System.currentTimeMillis()) == null) return
        refresh(app)
        // Reads the clock again because the refresh has run since the check above.
        postWeeklyIfDue(app, System.currentTimeMillis())
    }

    /**
     * Post last week's report if it's due — once per scheduled report day, only
     * within [CATCH_UP_MS] of that slot, and only once the rollup reflects all
     * of last week (or it's past 03:00 on the report day). Returns true when a
     * card was posted.
     */
    internal fun postWeeklyIfDue(app: Context, nowMs: Long): Boolean {
        val reportDay = unpostedDay(app, nowMs) ?: return false
        val zone = ZoneSpans.of(ZoneId.systemDefault())
        val db = Db.get(app)
        // The report covers last week. If last week's final day is still open the
        // card would undercount — wait it out, but no later than 03:00 (180 min).
        val settled = db.read { r ->
            val last = UsageRepo.record(r, reportDay - 1)
            last == null || last.complete || nowMs >= DayMath.at(reportDay, UsageRollup.SEAL_MIN, zone)
        }
        if (!settled) return false
        // Built before the day is claimed, so a week with too few counted days leaves the day
        // unclaimed and a later run can try again.
        val report = build(app, reportDay) ?: return false
        // Claim the day under one write: a refresh racing with this one
        // must not pick it up a second time.
        val posted = db.write { w ->
            if (due(Kv.getLong(w, "report_last_week"), reportDay)) {
                Kv.put(w, "report_last_week", reportDay)
                true
            } else false
        }
        if (!posted) return false
        return Notifier.weeklyReport(app, report)
    }

    /**
     * The report day the weekly report is waiting on, if any: reports enabled
     * and postable, a scheduled slot within [CATCH_UP_MS], and not yet posted.
     */
    private fun unpostedDay(app: Context, nowMs: Long): Long? {
        val cfg = Alarms.Settings(app)
        if (!cfg.reportOn || !Notifier.canPost(app, "report")) return null
        val zone = ZoneSpans.of(ZoneId.systemDefault())
        val at = Alarms.lastWeekly(nowMs, cfg.reportDay, cfg.reportMin, zone) ?: return null
        // A slot 48 h old or older is dropped, not caught up.
        if (nowMs - at.atMs >= CATCH_UP_MS) return null
        val last = Db.get(app).read { Kv.getLong(it, "report_last_week") }
        return at.day.takeIf { due(last, it) }
    }

    /**
     * The report for the week ending the day before [reportDay] — or null when
     * fewer than four days of that week counted.
     */
    fun build(context: Context, reportDay: Long): WeeklyReport.Report? {
        val app = context.applicationContext
        val prefs = Prefs(app)
        val goals = prefs.goals
        val bedMin = Alarms.bedtime(prefs)?.startMin
        val is24h = DateFormat.is24HourFormat(app)
        val end = reportDay - 1
        return Db.get(app).read { db ->
            val week = UsageRepo.stats(db, reportDay - 7, end, true)
            // Fewer than four counted days in the week means no card.
            if (WeeklyReport.counted(week).size < 4) {
                null
            } else {
                // The seven days before the report week. With reportDay 100, the week is 93..99
                // and prior is 86..92.
                val prior = UsageRepo.stats(db, reportDay - 14, reportDay - 8)
                val history = UsageRepo.records(db, reportDay - HISTORY_DAYS, end)
                    .map { UsageRepo.toDayStats(it) }
                WeeklyReport.build(week, prior, goals, history, bedMin, is24h)
            }
        }
    }

    /** The day of the most recent scheduled weekly report slot, or null. */
    fun lastReportDay(context: Context, nowMs: Long = System.currentTimeMillis()): Long? {
        val cfg = Alarms.Settings(context)
        return Alarms.lastWeekly(nowMs, cfg.reportDay, cfg.reportMin, ZoneSpans.of(ZoneId.systemDefault()))?.day
    }

    fun nextReportDay(context: Context, nowMs: Long = System.currentTimeMillis()): Long? {
        val cfg = Alarms.Settings(context)
        return Alarms.nextWeekly(nowMs, cfg.reportDay, cfg.reportMin, ZoneSpans.of(ZoneId.systemDefault()))?.day
    }

    /** One report per week: due unless the last posted day lies within a week of [day]. */
    fun due(last: Long?, day: Long): Boolean = last == null || last <= day - 7 || last > day + 7

    /**
     * The bedtime alarm fired. While it's still morning, post last night's
     * screen time and the current bedtime streak.
     */
    internal fun onMorningAlarm(app: Context) {
        val sched = Alarms.bedtime(Prefs(app)) ?: return
        if (!Alarms.Settings(app).morningSummary) return
        if (!Pro.allows(app, Feature.BEDTIME)) return
        if (!Notifier.canPost(app, "reminders") || !UsageAccess.granted(app)) return
        val now = System.currentTimeMillis()
        val zone = ZoneSpans.of(ZoneId.systemDefault())
        val ended = Alarms.lastEnd(now, sched, zone) ?: return
        // More than four hours after bedtime ended, the card is skipped.
        if (now - ended.atMs > MORNING_LATE_MS) return
        // Settle the books before printing a number in them.
        refresh(app)
        val (nightS, streak) = Db.get(app).read { db ->
            val record = UsageRepo.record(db, ended.day) ?: return@read null
            // History stops the day before the ended night, which is passed on its own as the
            // current day.
            val history = UsageRepo.records(db, ended.day - HISTORY_DAYS, ended.day - 1)
                .map { UsageRepo.toDayStats(it) }
            record.nightS to Streaks.current(
                history,
                UsageRepo.toDayStats(record),
                Streaks.Kind.BEDTIME_KEPT,
            )
        } ?: return
        Notifier.morningSummary(app, nightS, streak)
    }

    private fun refresh(app: Context) {
        try {
            // A failed refresh is only logged, and the callers go on with whatever the rollup
            // already holds.
            RollupRunner.refresh(app, true)
        } catch (e: RuntimeException) {
            Log.w(TAG, "rollup: ${e.javaClass.simpleName}")
        }
    }

    private const val TAG = "NoScrollReports"
}
