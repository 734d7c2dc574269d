package com.beltavex.app.data

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.beltavex.app.core.HistoryPage
import com.beltavex.app.core.RemoteDay
import com.beltavex.app.core.RemoteDayApp
import com.beltavex.app.core.RemoteDevice

/**
 * Raw reads/writes for the remote history store (`remote_device`, `remote_day`, `remote_day_app`).
 *
 * Writes are idempotent by primary key, so the same page can be merged more than once.
 */
object HistoryRepo {

    /** Merge one fetched page. */
    fun putPage(db: SQLiteDatabase, page: HistoryPage) {
        // Devices are upserted by id, so a device seen on an earlier page keeps one row and takes
        // the newest name and client.
        for (dv in page.devices) {
            db.exec("INSERT OR REPLACE INTO remote_device(id, name, client) VALUES (?, ?, ?)",
                dv.id, dv.name, dv.client)
        }

        // Replace per covered (device, day): every day the page carries rows for is cleared first,
        // so its stored rows become exactly the page's rows. Days the page doesn't mention are kept.
        val covered = LinkedHashSet<Pair<String, Int>>()
        // Days and apps both feed the cleared set, so a page with only app rows for a day still
        // drops that day's old summary row.
        page.days.mapTo(covered) { it.device to it.day }
        page.apps.mapTo(covered) { it.device to it.day }
        for ((device, day) in covered) {
            // Deletes run before the inserts below; the other order would wipe the rows just
            // written.
            db.exec("DELETE FROM remote_day WHERE device = ? AND day = ?", device, day)
            db.exec("DELETE FROM remote_day_app WHERE device = ? AND day = ?", device, day)
        }

        // OR REPLACE still matters after the delete: if the page repeats a key, the last copy
        // wins.
        for (d in page.days) {
            db.exec(
                "INSERT OR REPLACE INTO remote_day(device, day, screen_s, social_s, unlocks, notifs, night_s, longest_free_s, focus_done, score, score_v, q) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                d.device, d.day, d.screenS, d.socialS, d.unlocks, d.notifs,
                d.nightS, d.longestFreeS, d.focusDone, d.score, d.scoreV, d.q,
            )
        }
        for (a in page.apps) {
            db.exec(
                "INSERT OR REPLACE INTO remote_day_app(device, day, pkg, fg_s, opens, notifs) VALUES (?, ?, ?, ?, ?, ?)",
                a.device, a.day, a.pkg, a.fgS, a.opens, a.notifs,
            )
        }
    }

    /** All known remote devices, ordered by name, then id. */
    fun devices(db: SQLiteDatabase): List<RemoteDevice> =
        db.select("SELECT id, name, client FROM remote_device ORDER BY name, id")
            .use { c ->
                val list = ArrayList<RemoteDevice>()
                while (c.moveToNext()) list.add(RemoteDevice(c.getString(0), c.getString(1), c.getString(2)))
                list
            }

    /** Whether the remote store holds any day rows at all. */
    fun hasDays(db: SQLiteDatabase): Boolean =
        db.longOf("SELECT 1 FROM remote_day LIMIT 1") != null

    /** Remote day rows in [from, to], all devices. */
    fun days(db: SQLiteDatabase, from: Long, to: Long): List<RemoteDay> =
        db.select(
            "SELECT $DAY_COLS FROM remote_day WHERE day BETWEEN ? AND ? ORDER BY day, device",
            from, to,
        ).use(::readDays)

    /** Remote day rows in [from, to] whose day has no row in the local `day` table. */
    fun daysWithoutLocal(db: SQLiteDatabase, from: Long, to: Long): List<RemoteDay> =
        db.select(
            "SELECT $DAY_COLS FROM remote_day r " +
                "WHERE r.day BETWEEN ? AND ? " +
                "AND NOT EXISTS (SELECT 1 FROM day d WHERE d.day = r.day) " +
                "ORDER BY r.day, r.device",
            from, to,
        ).use(::readDays)

    /** Per-app rows for one remote day, top apps first. */
    fun apps(db: SQLiteDatabase, device: String, day: Long): List<RemoteDayApp> =
        db.select(
            "SELECT device, day, pkg, fg_s, opens, notifs FROM remote_day_app " +
                "WHERE device = ? AND day = ? ORDER BY fg_s DESC, pkg",
            device, day,
        ).use { c ->
            val list = ArrayList<RemoteDayApp>()
            // pkg breaks ties on equal fg_s, so the order stays stable between reads.
            while (c.moveToNext()) list.add(
                RemoteDayApp(c.getString(0), c.getInt(1), c.getString(2), c.getInt(3), c.getInt(4), c.getInt(5)))
            list
        }

    /** Whole-store wipe; `remote_day_app` goes first. */
    fun clear(db: SQLiteDatabase) {
        // All three deletes run with no transaction opened here, so a failure partway leaves the
        // tables partly cleared.
        db.exec("DELETE FROM remote_day_app")
        db.exec("DELETE FROM remote_day")
        db.exec("DELETE FROM remote_device")
    }

    /**
     * Column order here fixes the cursor indices in readDays; changing one needs the other.
     */
    private const val DAY_COLS = "device, day, screen_s, social_s, unlocks, notifs, " +
        "night_s, longest_free_s, focus_done, score, score_v, q"

    private fun readDays(c: Cursor): List<RemoteDay> {
        val list = ArrayList<RemoteDay>()
        // Indices 4, 5, 7, 9 and 10 (unlocks, notifs, longest_free_s, score, score_v) go through
        // intOrNull; the others use getInt.
        while (c.moveToNext()) list.add(RemoteDay(
            c.getString(0), c.getInt(1), c.getInt(2), c.getInt(3), c.intOrNull(4), c.intOrNull(5),
            c.getInt(6), c.intOrNull(7), c.getInt(8), c.intOrNull(9), c.intOrNull(10), c.getInt(11),
        ))
        return list
    }

}
