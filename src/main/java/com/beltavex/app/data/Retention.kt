package com.beltavex.app.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.beltavex.app.core.DayMath
import com.beltavex.app.core.ZoneSpans

/**
 * Deletes rows past the retention horizons.
 *
 * Shape of every statement: one range DELETE on a day or timestamp column. Time-keyed
 * tables are cut at the start of the first retained day.
 */
object Retention {

    const val LOG_DAYS = 12           // screen_log and listener_log
    const val NUDGE_DAYS = 35
    const val TIMER_DAY_DAYS = 8
    const val HOUR_DAYS = 35          // hour bucket rows
    const val DAY_DAYS = 1096         // day rows
    const val DETAIL_DAYS = 400       // day_app/day_rule/focus_session
    const val REMOTE_APP_DAYS = 28    // remote_day_app
    const val REMOTE_DAY_DAYS = 400   // remote_day
    // Zone eras older than this go, but the newest era at or before the cutoff is kept.
    const val ZONE_DAYS = 14

    /** Returns rows deleted. */
    fun prune(db: SQLiteDatabase, nowMs: Long = System.currentTimeMillis()): Int {
        // Zones are read once, before any delete, so the zone prune at the end can't move today or
        // the cutoffs. In that zone delete, if no era starts at or before the cutoff, MAX gives
        // NULL, the comparison is never true and no zone row is removed.
        val zones = UsageRepo.zones(db, nowMs)
        val today = DayMath.dayOf(nowMs, zones)
        var n = 0
        n += db.exec("DELETE FROM hour WHERE day < ?", pruneBefore(today, HOUR_DAYS))
        n += db.exec("DELETE FROM nudge WHERE day < ?", pruneBefore(today, NUDGE_DAYS))
        n += db.exec("DELETE FROM timer_day WHERE day < ?", pruneBefore(today, TIMER_DAY_DAYS))
        // Logs are cut by time at the start of day today - 11 in the stored zones, which keeps 12
        // local days.
        n += db.exec("DELETE FROM screen_log WHERE t < ?", pruneStartOf(zones, today, LOG_DAYS))
        n += db.exec("DELETE FROM listener_log WHERE t < ?", pruneStartOf(zones, today, LOG_DAYS))
        n += db.exec("DELETE FROM day_app WHERE day < ?", pruneBefore(today, DETAIL_DAYS))
        n += db.exec("DELETE FROM day_rule WHERE day < ?", pruneBefore(today, DETAIL_DAYS))
        // Only ENDED focus sessions are pruned; open ones stay.
        n += db.exec("DELETE FROM focus_session WHERE started_ms < ? AND ended_ms IS NOT NULL",
            pruneStartOf(zones, today, DETAIL_DAYS))
        n += db.exec("DELETE FROM day WHERE day < ?", pruneBefore(today, DAY_DAYS))
        n += db.exec("DELETE FROM remote_day WHERE day < ?", pruneBefore(today, REMOTE_DAY_DAYS))
        n += db.exec("DELETE FROM remote_day_app WHERE day < ?",
            pruneBefore(today, REMOTE_APP_DAYS))
        // Keeps the newest era at or before the cutoff, so retained days still resolve
        // to a zone.
        n += db.exec("DELETE FROM zone WHERE since_ms <" +
                " (SELECT MAX(since_ms) FROM zone WHERE since_ms <= ?)",
            nowMs - ZONE_DAYS * DayMath.DAY_MS)
        return n
    }

    fun prune(context: Context): Int = Db.get(context).write { prune(it) }

    /** Start of the first day kept by a time cut keeping the last [keepDays] days. */
    private fun pruneStartOf(zones: ZoneSpans, today: Long, keepDays: Int): Long =
        DayMath.dayStart(pruneBefore(today, keepDays), zones)

    /** The oldest logical day kept by a `day < x` cut. */
    private fun pruneBefore(today: Long, keepDays: Int) = today - (keepDays - 1)
}
