package com.beltavex.app.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase

/**
 * Free-form key/value state in the `kv` table. Values are stored as text; numbers go through
 * their decimal form.
 */
object Kv {
    /**
     * These strings are the stored keys; renaming a value orphans whatever is already saved under
     * the old one.
     */
    const val ONBOARDING_DONE = "onboarding.done"
    const val ONBOARDING_VERSION = "onboarding.version"
    const val FOCUS_ACTIVE = "focus.active"
    const val UI_TAB = "ui.tab"
    const val BLOCKS_TOTAL = "blocks_total"
    const val BLOCKS_CARRY = "blocks_carry"
    const val BEST_STREAK_BED = "best_streak_bed"
    const val BEST_STREAK_FOCUS = "best_streak_focus"
    const val BEST_STREAK_GOAL = "best_streak_goal"
    const val BOOT_COUNT = "boot_count"
    const val CLOCK_REF = "clock_ref"
    const val EVER_SYNCED = "ever_synced"
    const val HISTORY_DONE = "history_done"
    /**
     * Every SYNC_* key below begins with this, so deletePrefix with it removes them all together.
     */
    const val SYNC_PREFIX = "sync_"
    const val SYNC_LAST_OK_MS = "sync_last_ok_ms"
    const val SYNC_LAST_ERROR = "sync_last_error"
    const val SYNC_PAUSED_UNTIL_MS = "sync_paused_until_ms"
    const val SYNC_ATTEMPT = "sync_attempt"
    const val SYNC_REJECTED = "sync_rejected"
    const val REPORT_LAST_WEEK = "report_last_week"
    const val CONFIG_CHECK_MS = "config_check_ms"
    const val CONFIG_VERSION = "config_version"
    const val CONSENT_DECLINED = "consent_declined"
    const val ROLLUP_FLOOR_DAY = "rollup_floor_day"
    const val ROLLUP_CARRY = "rollup_carry"
    const val ROLLUP_LAST_MS = "rollup_last_ms"
    const val BACKFILL_DONE = "backfill_done"
    const val CHECKOUT_STARTED_MS = "checkout_started_ms"
    const val NOTIF_ON_SINCE_MS = "notif_on_since_ms"
    const val WALL_HIGH_WATER_MS = "wall_high_water_ms"
    const val ZEN_RULE_FOCUS = "zen_rule_focus"
    const val ZEN_RULE_BEDTIME = "zen_rule_bedtime"
    const val RULES_OFFERED = "rules_offered"
    const val LEGACY_MIGRATED = "legacy_migrated"
    const val INSTALL_ID_DB = "install_id_db"

    fun get(db: SQLiteDatabase, k: String): String? =
        db.textOf("SELECT v FROM kv WHERE k = ?", k)

    /** The stored value parsed as a number; null when absent or not a number. */
    fun getLong(db: SQLiteDatabase, k: String): Long? =
        get(db, k)?.trim()?.toLongOrNull()

    fun put(db: SQLiteDatabase, k: String, v: String) {
        // Overwrites any existing value for the key.
        db.exec("INSERT OR REPLACE INTO kv(k, v) VALUES (?, ?)", k, v)
    }

    fun put(db: SQLiteDatabase, k: String, v: Long) {
        // Stored in decimal text, so -5 is saved as "-5".
        put(db, k, v.toString())
    }

    /** Writes only if the key is not there yet; true when a row was written. */
    fun putIfAbsent(db: SQLiteDatabase, k: String, v: String): Boolean =
        db.exec("INSERT OR IGNORE INTO kv(k, v) VALUES (?, ?)", k, v) > 0

    /** Adds [delta] to the stored number (absent counts as 0) and returns the new value. */
    fun add(db: SQLiteDatabase, k: String, delta: Long): Long {
        // An absent or unparsable value counts as 0: stored "7" with delta 3 gives 10, stored "x"
        // with delta 3 gives 3. Read and write are separate statements, so concurrent adds stay
        // correct only inside one write.
        val next = (getLong(db, k) ?: 0L) + delta
        put(db, k, next)
        return next
    }

    fun delete(db: SQLiteDatabase, vararg keys: String) {
        // A key with no row is a no-op.
        for (key in keys) {
            db.exec("DELETE FROM kv WHERE k = ?", key)
        }
    }

    /** Deletes every key starting with [prefix]; substr keeps `_` and `%` in the prefix literal. */
    fun deletePrefix(db: SQLiteDatabase, prefix: String): Int =
        db.exec("DELETE FROM kv WHERE substr(k, 1, ?) = ?", prefix.length, prefix)

    /**
     * Each Context helper opens its own read or write, so two calls in a row are not atomic
     * together.
     */
    fun get(context: Context, k: String): String? =
        Db.get(context).read { get(it, k) }

    fun getLong(context: Context, k: String): Long? =
        Db.get(context).read { getLong(it, k) }

    fun put(context: Context, k: String, v: String) {
        Db.get(context).write { put(it, k, v) }
    }

    fun put(context: Context, k: String, v: Long) {
        Db.get(context).write { put(it, k, v) }
    }

    fun delete(context: Context, vararg keys: String) {
        Db.get(context).write { db -> delete(db, *keys) }
    }
}
