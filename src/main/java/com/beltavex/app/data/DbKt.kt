@file:JvmName("DbKt")

package com.beltavex.app.data

import android.database.Cursor
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteProgram

/**
 * Binds [args] to 1-based positions of [program]; accepts null, Long, Int, Boolean, Double,
 * String and ByteArray.
 */
fun bindAll(program: SQLiteProgram, args: Array<out Any?>) {
    // SQLite placeholders count from 1, so element 0 binds to position 1.
    args.forEachIndexed { i, a ->
        val at = i + 1
        when (a) {
            // Null goes to bindNull. Int and Boolean are widened to Long, so true is stored as 1.
            // Float, Short and other types throw.
            null -> program.bindNull(at)
            is Long -> program.bindLong(at, a)
            is Int -> program.bindLong(at, a.toLong())
            is Boolean -> program.bindLong(at, if (a) 1L else 0L)
            is Double -> program.bindDouble(at, a)
            is String -> program.bindString(at, a)
            is ByteArray -> program.bindBlob(at, a)
            else -> throw IllegalArgumentException("cannot bind ${a.javaClass.name}")
        }
    }
}

/** Query with positional arguments bound by [bindAll]. */
fun SQLiteDatabase.select(sql: String, vararg args: Any?): Cursor =
    rawQueryWithFactory(
        { _, driver, editTable, query -> bindAll(query, args); SQLiteCursor(driver, editTable, query) },
        sql, null, ""
    )

/**
 * Returns the number of rows changed by an UPDATE or DELETE. The statement is closed even when
 * execution throws.
 */
fun SQLiteDatabase.exec(sql: String, vararg args: Any?): Int =
    compileStatement(sql).use { bindAll(it, args); it.executeUpdateDelete() }

/**
 * Returns the rowid of the inserted row, or -1 when the insert did not happen.
 */
fun SQLiteDatabase.insertRow(sql: String, vararg args: Any?): Long =
    compileStatement(sql).use { bindAll(it, args); it.executeInsert() }

/** Single-value reads: null when there is no row or the first column is NULL. */
fun SQLiteDatabase.longOf(sql: String, vararg args: Any?): Long? =
    select(sql, *args).use { if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else null }

/**
 * Returns the first column of the first row as text. Any further rows are ignored.
 */
fun SQLiteDatabase.textOf(sql: String, vararg args: Any?): String? =
    select(sql, *args).use { if (it.moveToFirst() && !it.isNull(0)) it.getString(0) else null }

// Nullable cursor reads.
fun Cursor.longOrNull(i: Int): Long? = if (isNull(i)) null else getLong(i)
/**
 * The isNull check is needed because getInt and getLong return 0 for NULL, which would hide a
 * missing value.
 */
fun Cursor.intOrNull(i: Int): Int? = if (isNull(i)) null else getInt(i)
fun Cursor.textOrNull(i: Int): String? = if (isNull(i)) null else getString(i)
