package com.beltavex.app.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.beltavex.app.account.InstallId
import com.beltavex.app.core.DayMath
import com.beltavex.app.core.DayQuality

/**
 * Detects a user-data restore on the first launch of a new install-id, and quarantines
 * the days the backup can't be trusted for:
 *
 *  - every day before today is marked `complete`, synced through its own rev, and
 *    carries the `restored` reason bit in `q`.
 *  - today's rows are PURGED, so "today" rebuilds from live listeners; focus sessions
 *    that are still open or started today are purged too.
 *  - per-day timer state, logs, device-only keys, sync state and the block carry are dropped.
 */
object RestoreGuard {

    fun run(context: Context, db: SQLiteDatabase, nowMs: Long = System.currentTimeMillis()) {
        // Without an install id nothing is checked or stored, so detection waits for a launch that
        // has one.
        val installId = InstallId.getOrNull(context) ?: return
        val stored = Kv.get(db, "install_id_db")
        if (stored == installId) return

        // The purge and the new id commit together. On failure the old id stays, so the next
        // launch repeats the whole check.
        db.beginTransactionNonExclusive()
        try {
            // A stored id, or a non-empty store without one, identifies a restore.
            // A first run with an empty store is not a restore and purges nothing.
            if (stored != null || !isEmpty(db)) restore(db, nowMs)
            Kv.put(db, "install_id_db", installId)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Empty means no kv row and no day row at all.
     */
    private fun isEmpty(db: SQLiteDatabase): Boolean =
        db.longOf("SELECT 1 FROM kv LIMIT 1") == null &&
                db.longOf("SELECT 1 FROM day LIMIT 1") == null

    private fun restore(db: SQLiteDatabase, nowMs: Long) {
        val zones = UsageRepo.zones(db, nowMs)
        val today = DayMath.dayOf(nowMs, zones)
        // Start of today in ms, used as the cut for timestamp-keyed tables.
        val cutoff = DayMath.dayStart(today, zones)

        // Past days are quarantined; synced_rev flips so the push loop stops seeing them.
        db.exec("UPDATE day SET complete = 1, synced_rev = rev, q = q | ? WHERE day < ?",
            DayQuality.RESTORED, today)

        // Purge today, detail rows included.
        for (table in listOf("day", "day_app", "day_rule", "hour"))
            // Uses day >= today, the complement of the update's day < today, so every day row is
            // either quarantined or removed. Future days are removed too.
            db.exec("DELETE FROM $table WHERE day >= ?", today)
        db.exec("DELETE FROM nudge WHERE day >= ?", today)
        // Open sessions go whatever their start; ended ones go only if they started today or
        // later.
        db.exec("DELETE FROM focus_session WHERE ended_ms IS NULL OR started_ms >= ?", cutoff)
        db.exec("DELETE FROM timer_day")
        db.exec("DELETE FROM listener_log")
        db.exec("DELETE FROM screen_log")

        Kv.delete(db, *DEVICE_ONLY_KEYS.toTypedArray())
        Kv.deletePrefix(db, "sync_")          // push dedup: nothing was uploaded to this id
        Kv.delete(db, "blocks_carry")
    }

    /** Device-bound keys that can't outlive a restore. */
    val DEVICE_ONLY_KEYS: List<String> = listOf(
        "rollup_carry",
        "focus.active",
        "history_done",
        "zen_rule_focus", "zen_rule_bedtime",
        "notif_on_since_ms",
        "boot_count",
        "clock_ref",
        "consent_declined",
        "onboarding.done", "onboarding.version",
    )
}
