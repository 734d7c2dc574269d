/*
 * Keeps one cached config in the config_cache row with id 1. store writes the whole row, read
 * loads it back, touch refreshes only the fetch time, and delete empties the table.
 */
package com.beltavex.app.config

import android.database.sqlite.SQLiteDatabase
import com.beltavex.app.data.exec
import com.beltavex.app.data.longOf
import com.beltavex.app.data.select

/** The one cached `/config` body, kept in a single row. */
object ConfigCache {

    class Row(val version: Int, val etag: String, val body: String, val tester: Boolean, val fetchedMs: Long)

    fun read(db: SQLiteDatabase): Row? = db.select(
        "SELECT version, etag, body, tester, fetched_ms FROM config_cache WHERE id = 1",
    ).use { c ->
        if (c.moveToFirst())
            /**
             * A null etag or body reads back as an empty string, and any nonzero tester value
             * means true.
             */
            Row(c.getInt(0), c.getString(1) ?: "", c.getString(2) ?: "", c.getInt(3) != 0, c.getLong(4))
        else null
    }

    fun store(db: SQLiteDatabase, version: Int, etag: String, body: String, tester: Boolean, fetchedMs: Long) {
        // INSERT OR REPLACE on id 1 overwrites the single row, so a second store never adds
        // another.
        db.exec(
            "INSERT OR REPLACE INTO config_cache(id, version, etag, body, tester, fetched_ms) VALUES (1, ?, ?, ?, ?, ?)",
            version,
            etag,
            body,
            tester,
            fetchedMs,
        )
    }

    fun fetchedMs(db: SQLiteDatabase): Long? = db.longOf("SELECT fetched_ms FROM config_cache WHERE id = 1")

    fun touch(db: SQLiteDatabase, fetchedMs: Long) {
        // With no row 1 present, this changes nothing, so store must run first.
        db.exec("UPDATE config_cache SET fetched_ms = ? WHERE id = 1", fetchedMs)
    }

    fun delete(db: SQLiteDatabase) {
        db.exec("DELETE FROM config_cache")
    }
}
