/*
 * Opens and manages the app's single SQLite database and funnels every write through one dedicated
 * looper thread. `get` opens the helper once on that writer thread, runs the restore and
 * legacy-migration steps on it, and only then publishes the instance. `write`, `post` and
 * `checkpoint` go through `onWriter`, which runs a block inline when already on the writer thread
 * and otherwise queues it and blocks the caller for the result. Reads run directly on the caller's
 * thread, or on a two-thread pool with the result handed back through the main looper. Write-ahead
 * logging lets those reads run alongside the one writer, and the schema is created from the `DDL`
 * list when the file is new.
 */
package com.beltavex.app.data

import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask

/**
 * The app's SQLite database: one SQLiteOpenHelper instance, WAL, one writer thread for all
 * writes and a small pool for asynchronous reads.
 */
class Db private constructor(app: Context) : SQLiteOpenHelper(app, NAME, null, VERSION) {

    /**
     * This must run before the first `writableDatabase` call, because the helper applies the
     * journal mode when it opens the connection.
     */
    init { setWriteAheadLoggingEnabled(true) }

    // Applied on every open.
    override fun onConfigure(db: SQLiteDatabase) { db.setForeignKeyConstraintsEnabled(true) }

    /**
     * `SQLiteOpenHelper` calls this inside its own transaction, so a failing statement rolls back
     * the whole schema and the file is not left half created.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // Each statement separately: execSQL runs a single statement.
        for (ddl in DDL) db.execSQL(ddl)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /** Runs [block] on the calling thread. */
    fun <T> read(block: (SQLiteDatabase) -> T): T = block(writableDatabase)

    /** Runs [block] inside a transaction on the writer thread and returns its result. */
    fun <T> write(block: (SQLiteDatabase) -> T): T = onWriter {
        // Because this runs on the writer thread, every write transaction is serialized against
        // the others without any lock.
        val database = writableDatabase
        // The non-exclusive form starts an IMMEDIATE transaction. In WAL mode, readers on the pool
        // or on calling threads can keep reading while it is open.
        database.beginTransactionNonExclusive()
        try {
            // If `block` throws, the next line is skipped, so `endTransaction` rolls everything
            // back and the exception reaches the caller through `onWriter`.
            val result = block(database)
            database.setTransactionSuccessful()
            // The block's value is returned only after the transaction has been marked successful.
            // The commit itself happens in the `finally`.
            result
        } finally {
            // This commits when the transaction was marked successful and rolls back otherwise. It
            // runs on every path, so a transaction never stays open on the writer thread.
            database.endTransaction()
        }
    }

    /** Fire and forget on the writer thread; a write that fails with an SQLException is dropped. */
    fun post(block: (SQLiteDatabase) -> Unit) {
        // The posted runnable runs on the writer thread, so `write` runs the block inline instead
        // of queueing it again. Posted blocks run in the order they were posted, interleaved with
        // other writer work.
        writer.post { try { write(block) } catch (e: SQLException) { /* best effort */ } }
    }

    /**
     * Runs [block] on the read pool and hands its result to [onMain] on the main thread;
     * the result is null when the read failed with an SQLException.
     */
    fun <T> readAsync(block: (SQLiteDatabase) -> T, onMain: (T) -> Unit) {
        // The pool has two threads, so at most two async reads run at once and any further ones
        // wait in the executor's queue.
        reads.execute {
            // `read` uses the connection on this pool thread, not the writer thread, so a long
            // read does not delay queued writes.
            val result = try { read(block) } catch (e: SQLException) { null }
            // The callback always runs on the main looper, even after a failed read, which reaches
            // `onMain` as null.
            mainHandler.post { @Suppress("UNCHECKED_CAST") onMain(result as T) }
        }
    }

    /**
     * Truncating WAL checkpoint on the writer thread. False while a transaction is open or when
     * the checkpoint reports busy.
     */
    fun checkpoint(): Boolean = onWriter {
        // Running on the writer thread means no transaction from `write` can start while the
        // checkpoint runs.
        val database = writableDatabase
        !database.inTransaction() &&
            database.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null)
                .use { it.moveToFirst() && it.getInt(0) == 0 }
    }

    companion object {
        /**
         * This is the file name the helper opens in the app's database directory.
         */
        const val NAME = "noscroll.db"
        /**
         * The helper compares this with the file's stored `user_version` on open to choose between
         * `onCreate` and `onUpgrade`.
         */
        const val VERSION = 1

        // Schema, one statement per entry.
        val DDL: List<String> = listOf(
            """CREATE TABLE app (                        -- package dictionary
  id    INTEGER PRIMARY KEY,
  pkg   TEXT    NOT NULL UNIQUE,
  label TEXT    NOT NULL DEFAULT '',      -- cached label, refreshed lazily
  cat   TEXT    NOT NULL DEFAULT 'other', -- social|video|games|messaging|browser|productivity|other
  flags INTEGER NOT NULL DEFAULT 0        -- 1 excluded (home, IME, systemui, own), 2 uninstalled,
                                          -- 4 always allowed (user), 8 category chosen by the user
)""",
            """CREATE TABLE day (                        -- one row per local day
  day            INTEGER PRIMARY KEY,     -- local epoch day
  tz             TEXT    NOT NULL,        -- zone at the day's end
  screen_s       INTEGER NOT NULL DEFAULT 0,  -- union of countable apps, clipped to unlocked time
  screen_on_s    INTEGER,                 -- SCREEN_INTERACTIVE time; NULL = unknown (API 26-27 without screen_log)
  social_s       INTEGER NOT NULL DEFAULT 0,  -- union over the social set
  unlocks        INTEGER,                 -- NULL = unknown
  first_min      INTEGER,                 -- minutes after midnight of the first unlock at or after 04:00; NULL = none
  night_s        INTEGER NOT NULL DEFAULT 0,  -- screen time inside this day's night window, both sides of midnight (2.3.1)
  night_next_s   INTEGER NOT NULL DEFAULT 0,  -- this day's screen time inside the NEXT day's night window (before midnight); local, never synced
  longest_free_s INTEGER,                 -- longest phone-free stretch in waking hours; NULL = unknown
  focus_s        INTEGER NOT NULL DEFAULT 0,
  focus_done     INTEGER NOT NULL DEFAULT 0,  -- focus sessions completed
  bedtime_kept   INTEGER,                 -- 1 kept, 0 not kept, NULL = no bedtime that night
  notifs         INTEGER,                 -- NULL = listener off all day; partial coverage sets q bit 64
  blocks         INTEGER NOT NULL DEFAULT 0,  -- feed + adult blocks
  pauses         INTEGER NOT NULL DEFAULT 0,  -- mindful pauses shown
  pause_left     INTEGER NOT NULL DEFAULT 0,  -- pauses that ended with leaving the app
  limit_hits     INTEGER NOT NULL DEFAULT 0,  -- app, category and social limit screens shown
  snoozes        INTEGER NOT NULL DEFAULT 0,
  goal_screen_s  INTEGER NOT NULL,        -- goals in force; frozen when the day seals
  goal_social_s  INTEGER NOT NULL,
  goal_unlocks   INTEGER NOT NULL,
  score          INTEGER,                 -- 0..100; NULL = not scored
  score_v        INTEGER,
  score_json     TEXT,                    -- 2.5.3
  q              INTEGER NOT NULL DEFAULT 0,  -- quality bits, 2.2.3
  complete       INTEGER NOT NULL DEFAULT 0,  -- 1 = sealed
  sync_hash      TEXT,                    -- first 16 hex of SHA-256 of the canonical day JSON (2.11.4)
  rev            INTEGER NOT NULL DEFAULT 1,
  synced_rev     INTEGER NOT NULL DEFAULT 0,
  updated_ms     INTEGER NOT NULL
)""",
            """CREATE TABLE day_app (
  day INTEGER NOT NULL, app INTEGER NOT NULL REFERENCES app(id),
  fg_s INTEGER NOT NULL DEFAULT 0, opens INTEGER NOT NULL DEFAULT 0, notifs INTEGER NOT NULL DEFAULT 0,
  PRIMARY KEY (day, app)
) WITHOUT ROWID""",
            """CREATE TABLE day_rule (                   -- feed blocks per config rule key
  day INTEGER NOT NULL, rule TEXT NOT NULL, n INTEGER NOT NULL DEFAULT 0,
  PRIMARY KEY (day, rule)
) WITHOUT ROWID""",
            """CREATE TABLE hour (                       -- Today chart and busiest-hour suggestion
  day INTEGER NOT NULL, h INTEGER NOT NULL,          -- local hour 0..23; the DST fall-back hour sums
  screen_s INTEGER NOT NULL DEFAULT 0, unlocks INTEGER NOT NULL DEFAULT 0,
  PRIMARY KEY (day, h)
) WITHOUT ROWID""",
            """CREATE TABLE nudge (                      -- one row per interrupt or feed block
  id INTEGER PRIMARY KEY,
  t_ms INTEGER NOT NULL, day INTEGER NOT NULL,
  kind TEXT NOT NULL,      -- pause|break|app_limit|cat_limit|social_limit|focus|bedtime|adult|feed
  app INTEGER REFERENCES app(id),
  rule TEXT,               -- config rule key for kind = feed
  outcome TEXT             -- NULL while open; left|kept_going|snoozed|unlocked|break|ended_focus|closed
)""",
            "CREATE INDEX nudge_day ON nudge(day, kind)",
            """CREATE TABLE timer (                      -- local setting, never synced
  kind TEXT NOT NULL,                     -- app | cat
  target TEXT NOT NULL,                   -- package name, or a category name
  limit_min INTEGER NOT NULL,             -- 1..720
  days INTEGER NOT NULL DEFAULT 127,      -- bit0 = Monday
  snoozes_per_day INTEGER NOT NULL DEFAULT 1,  -- 0..3
  enabled INTEGER NOT NULL DEFAULT 1,
  updated_ms INTEGER NOT NULL,
  PRIMARY KEY (kind, target)
) WITHOUT ROWID""",
            """CREATE TABLE timer_day (                  -- survives service restarts
  day INTEGER NOT NULL, kind TEXT NOT NULL, target TEXT NOT NULL,
  snoozes INTEGER NOT NULL DEFAULT 0,
  snooze_until_elapsed INTEGER NOT NULL DEFAULT 0, snooze_boot INTEGER NOT NULL DEFAULT 0,
  warned INTEGER NOT NULL DEFAULT 0,      -- 5-minute warning posted
  PRIMARY KEY (day, kind, target)
) WITHOUT ROWID""",
            """CREATE TABLE focus_schedule (
  id INTEGER PRIMARY KEY, name TEXT NOT NULL,
  days INTEGER NOT NULL, start_min INTEGER NOT NULL, end_min INTEGER NOT NULL,
  apps TEXT,                               -- JSON array of packages; NULL = "distracting apps"
  dnd INTEGER NOT NULL DEFAULT 0, enabled INTEGER NOT NULL DEFAULT 1
)""",
            """CREATE TABLE focus_session (
  id INTEGER PRIMARY KEY,
  started_ms INTEGER NOT NULL,             -- wall clock, display only
  planned_s INTEGER NOT NULL,
  started_elapsed INTEGER NOT NULL, boot_count INTEGER NOT NULL,   -- authoritative
  how TEXT NOT NULL,                       -- manual|tile|schedule|quick
  schedule_id INTEGER REFERENCES focus_schedule(id) ON DELETE SET NULL,
  breaks_used INTEGER NOT NULL DEFAULT 0,
  ended_ms INTEGER, outcome TEXT           -- done|ended|reboot
)""",
            "CREATE TABLE zone (since_ms INTEGER PRIMARY KEY, tz TEXT NOT NULL)",
            """CREATE TABLE screen_log (                 -- written by BlockerService on API 26-27, and on every API while usage access is off
  t INTEGER NOT NULL, type INTEGER NOT NULL  -- 15 screen on, 16 screen off, 18 user present
)""",
            "CREATE INDEX screen_log_t ON screen_log(t)",
            "CREATE TABLE listener_log (t INTEGER NOT NULL, on_ INTEGER NOT NULL)",
            "CREATE TABLE remote_device (id TEXT PRIMARY KEY, name TEXT NOT NULL, client TEXT NOT NULL)",
            """CREATE TABLE remote_day (                 -- other installs' days, downloaded once; never uploaded
  device TEXT NOT NULL, day INTEGER NOT NULL,
  screen_s INTEGER NOT NULL, social_s INTEGER NOT NULL, unlocks INTEGER, notifs INTEGER,
  night_s INTEGER NOT NULL, longest_free_s INTEGER, focus_done INTEGER NOT NULL,
  score INTEGER, score_v INTEGER, q INTEGER NOT NULL,
  PRIMARY KEY (device, day)
) WITHOUT ROWID""",
            """CREATE TABLE remote_day_app (
  device TEXT NOT NULL, day INTEGER NOT NULL, pkg TEXT NOT NULL,
  fg_s INTEGER NOT NULL, opens INTEGER NOT NULL, notifs INTEGER NOT NULL,
  PRIMARY KEY (device, day, pkg)
) WITHOUT ROWID""",
            """CREATE TABLE config_cache (
  id INTEGER PRIMARY KEY CHECK (id = 1),
  version INTEGER NOT NULL, etag TEXT NOT NULL, body TEXT NOT NULL,
  tester INTEGER NOT NULL DEFAULT 0, fetched_ms INTEGER NOT NULL
)""",
            "CREATE TABLE kv (k TEXT PRIMARY KEY, v TEXT NOT NULL)",
        )

        @Volatile
        private var instance: Db? = null
        // Set on the writer thread while open() runs, to catch re-entrant opening.
        private var opening = false

        /**
         * This starts the writer thread lazily, on first use, and it lives for the rest of the
         * process.
         */
        private val writerThread by lazy { HandlerThread("db-writer").apply { start() } }
        /**
         * Every task posted here runs on `writerThread` in FIFO order. `onWriter` and `post` both
         * rely on that order.
         */
        val writer: Handler by lazy { Handler(writerThread.looper) }
        /**
         * These are daemon threads, so an idle read pool does not keep the JVM alive.
         */
        val reads: ExecutorService by lazy {
            Executors.newFixedThreadPool(2) { Thread(it, "db-read").apply { isDaemon = true } }
        }
        /**
         * This handler delivers `readAsync` results to the main thread.
         */
        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }


        /**
         * Callers may pass any context. Only the application context is kept, so an activity is
         * never retained by the singleton.
         */
        fun get(context: Context): Db {
            // This fast path skips the writer thread entirely once an instance has been published.
            instance?.let { return it }
            val app = context.applicationContext
            // Opening on the writer thread serializes concurrent first calls. The `opening` flag
            // is therefore only ever touched by one thread.
            return onWriter { open(app) }
        }

        /**
         * This returns false on threads without a looper, because `myLooper()` is null there.
         * Calling it also starts the writer thread if it has not started yet.
         */
        fun isWriterThread(): Boolean = Looper.myLooper() == writerThread.looper

        /** Runs [block] on the writer thread, waiting for its result when called from elsewhere. */
        fun <T> onWriter(block: () -> T): T {
            // Running inline here is required. Posting to our own queue and then waiting on it
            // would block the writer thread forever.
            if (isWriterThread()) return block()
            val task = FutureTask<T> { block() }
            // The caller blocks until the writer thread has drained every task queued ahead of
            // this one.
            writer.post(task)
            try { return task.get() } catch (e: ExecutionException) {
                // Unwrapping the exception means callers see the block's own exception, such as an
                // `SQLException`, rather than `ExecutionException`.
                throw e.cause ?: e
            }
        }

        /**
         * This always runs on the writer thread, reached through `get` and `onWriter`.
         */
        private fun open(app: Context): Db {
            // This second check covers callers that missed the fast path while another open was
            // still queued. Once the first open finishes, the later queued calls return the same
            // instance.
            instance?.let { return it }
            // If code called during opening calls `Db.get` again, it lands here inline on the
            // writer thread and fails fast instead of recursing or creating a second helper.
            check(!opening) { "Db.get() while the database is opening" }
            opening = true
            val db = Db(app)
            try {
                // This forces the actual open, so `onConfigure` and `onCreate` run now rather than
                // later on some other thread.
                val database = db.writableDatabase
                // This and the next step receive the open database before `instance` is set. Other
                // callers of `get` keep waiting in the writer queue until both steps finish.
                RestoreGuard.run(app, database)
                LegacyMigration.run(app, database)
                // Publishing happens only after both steps succeeded, so the fast path never
                // returns a database that is still being prepared.
                instance = db
            } catch (e: Throwable) {
                // On failure the helper is closed and `instance` stays null, so the next `get`
                // tries the whole open again.
                db.close()
                throw e
            } finally {
                // Clearing the flag on every path lets a later `get` retry after a failure.
                opening = false
            }
            return db
        }
    }
}
