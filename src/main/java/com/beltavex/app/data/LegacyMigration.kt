package com.beltavex.app.data

import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase

import com.beltavex.app.Prefs
import com.beltavex.app.core.DayMath
import com.beltavex.app.core.LegacyKeys

import java.time.LocalDate
import java.time.ZoneId

/**
 * One-shot import of the legacy relative-key counters kept in SharedPreferences.
 *
 * Lossy on purpose: the per-app detail of the last ~10 days and the old append-only
 * `blocks` log are dropped. We keep the day-level totals (with goals PINNED from the
 * current `Prefs`), the per-app rows of the days before that window, and the
 * block counters + carry.
 *
 * Idempotent, keyed on the `legacy_migrated` flag; removal of the old keys is a
 * separate best-effort step that never rolls this back.
 */
object LegacyMigration {

    const val WINDOW_DAYS = 10
    /** Quality flags stamped on the imported day rows. */
    const val LEGACY_Q = 17

    /**
     * Runs on every launch. The import itself happens once, but removing the old keys is attempted
     * on every launch after a commit.
     */
    fun run(context: Context, db: SQLiteDatabase, nowMs: Long = System.currentTimeMillis()) {
        val sp = context.getSharedPreferences("noscroll", Context.MODE_PRIVATE)
        // Guarded: a failure must NOT take down boot. The flag is NOT set, so the next
        // launch retries; old keys are left intact on failure.
        try {
            // The flag is the only trigger. It is written in the same transaction as the imported
            // rows, so a crash midway leaves neither.
            if (Kv.get(db, "legacy_migrated") == null) {
                db.beginTransactionNonExclusive()
                try {
                    migrate(context, db, sp.all, nowMs)
                    Kv.put(db, "legacy_migrated", "1")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
        } catch (_: RuntimeException) {
            // Returning here skips removeLegacyKeys, so a failed import never loses its source
            // keys.
            return  // retried next launch; legacy keys left intact
        }
        // Migration committed (now or earlier) → shed the old relative keys. Best effort.
        removeLegacyKeys(sp)
    }

    private fun migrate(context: Context, db: SQLiteDatabase, all: Map<String, *>, nowMs: Long) {
        val zone = ZoneId.systemDefault()
        val zones = UsageRepo.zones(db, nowMs, zone)
        val currentDay = DayMath.dayOf(nowMs, zones)
        val currentDate = LocalDate.ofEpochDay(currentDay)
        // Last day that lies before the dropped per-app window.
        val windowEnd = DayMath.dayOf(nowMs - WINDOW_DAYS * DayMath.DAY_MS, zones)
        val goals = Prefs(context).goals

        val totals = HashMap<Long, Long>()            // day -> ms
        val uses = HashMap<Pair<Long, String>, Long>()
        val opens = HashMap<Pair<Long, String>, Long>()

        for ((k, v) in all) {
            // Non-numeric values are skipped, and so are keys LegacyKeys can't parse.
            val n = (v as? Number)?.toLong() ?: continue
            when (val p = LegacyKeys.parse(k)) {
                is LegacyKeys.UseTotal -> totals[p.day] = n
                is LegacyKeys.Use -> uses[p.day to p.pkg] = n
                is LegacyKeys.Opens -> opens[p.day to p.pkg] = n
                null -> {}
            }
        }

        // Day totals for every day up to today; today stays incomplete.
        for ((day, ms) in totals) {
            if (day > currentDay || ms < 0) continue
            // Converts to whole seconds, truncated: 90,500 ms becomes 90.
            val screenS = ms / 1000
            val complete = if (day == currentDay) 0 else 1
            db.exec(
                "INSERT OR IGNORE INTO day(day, tz, screen_s, social_s, " +
                    "goal_screen_s, goal_social_s, goal_unlocks, q, complete, updated_ms) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                day, zone.id, screenS, screenS,
                goals.screenS, goals.socialS, goals.unlocks, LEGACY_Q, complete, nowMs
            )
        }

        // Per-app detail only for the days before the dropped window.
        val apps = (uses.keys + opens.keys)
        // Takes the union of both maps, so an app with only opens or only use still gets a row,
        // with the missing side counting as zero.
        for ((day, pkg) in apps) {
            if (day > windowEnd) continue
            // Negative legacy values clamp to zero before the ms to seconds cut.
            val useS = maxOf(uses[day to pkg] ?: 0L, 0L) / 1000
            val openCount = maxOf(opens[day to pkg] ?: 0L, 0L)
            if (useS == 0L && openCount == 0L) continue
            db.exec(
                "INSERT OR IGNORE INTO day_app(day, app, fg_s, opens) VALUES (?, ?, ?, ?)",
                day, UsageRepo.appId(db, pkg), useS, openCount
            )
        }

        // Monotonic block counter.
        val total = (all["total"] as? Number)?.toLong()
        if (total != null && total > 0) Kv.add(db, "blocks_total", total)

        // Today's block count carries over into the new store.
        val carry = (all["today"] as? Number)?.toLong() ?: 0L
        // The carry counts only if the legacy day string equals today's LocalDate text; a count
        // left from any other day is dropped.
        if (all["day"] == currentDate.toString() && carry > 0) {
            Kv.put(db, "blocks_carry", """{"day":$currentDay,"n":$carry}""")
        }
    }

    private fun removeLegacyKeys(sp: SharedPreferences) {
        val doomed = sp.all.keys.filter { LegacyKeys.isRemoved(it) }
        if (doomed.isEmpty()) return
        // One commit for the whole batch.
        val e = sp.edit()
        for (k in doomed) e.remove(k)
        // commit writes synchronously. Its result is not checked; leftover keys are tried again on
        // the next launch.
        e.commit()
    }
}
