/*
 * Opens the database under Robolectric as a new process would, because freshApp drops the cached
 * Db and the next row or sql call reopens the files. It checks that a database carried onto
 * another install is quarantined, that the old shared-preferences keys import once, and that
 * Retention.prune cuts each table at its own horizon.
 */
package com.beltavex.app.data

import com.beltavex.app.account.InstallId
import com.beltavex.app.core.DayMath
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OpenDbTest {
    /**
     * A var, so a test can restart the process part-way through.
     */
    private var app = freshApp()
    private val now = System.currentTimeMillis()
    private val today = Math.floorDiv(now, DayMath.DAY_MS)   // the test JVM runs in UTC

    private fun day(d: Long) = sql("INSERT INTO day(day, tz, goal_screen_s, goal_social_s, goal_unlocks, updated_ms) VALUES (?, 'Etc/UTC', 0, 0, 0, 0)", d)

    @Test fun restoreFromAnotherInstallIsQuarantined() {
        // Opening stores this install's id in kv.
        val first = row("SELECT v FROM kv WHERE k = 'install_id_db'")!!
        day(today - 3); day(today)
        sql("INSERT INTO hour(day, h, screen_s) VALUES (?, 9, 60)", today)
        sql("INSERT INTO listener_log(t, on_) VALUES (?, 1)", now)
        for (k in listOf("clock_ref", "sync_attempt", "blocks_carry", "report_last_week")) sql("INSERT INTO kv(k, v) VALUES (?, '1')", k)
        // The same files opened by a new install (its no-backup id is new).
        app = freshApp()
        setStatic(InstallId::class.java, "cached", null)
        // Clearing the cached id and its no-backup file makes the next open see a new install id
        // that differs from the stored one.
        File(app.noBackupFilesDir, "install_id").delete()
        // The past day stays, marked complete with synced_rev equal to rev and q 32.
        assertEquals("1,1,32,1", row("SELECT complete, synced_rev, q, rev FROM day WHERE day = ?", today - 3))
        // Today's row, the hour slots and the listener log are gone, and of the four kv keys only
        // report_last_week survives.
        assertNull(row("SELECT * FROM day WHERE day = ?", today))
        assertEquals("0,0", row("SELECT (SELECT COUNT(*) FROM hour), COUNT(*) FROM listener_log"))
        assertEquals("report_last_week", row("SELECT group_concat(k) FROM kv WHERE k NOT IN ('install_id_db', 'legacy_migrated')"))
        assertNotEquals(first, row("SELECT v FROM kv WHERE k = 'install_id_db'"))
    }

    @Test fun legacyKeysImportOnce() {
        val old = LocalDate.ofEpochDay(today - 12); val recent = LocalDate.ofEpochDay(today - 2)
        // Legacy values are in ms: 3_600_900 becomes 3600 s and 1_800_000 becomes 1800 s. total,
        // and today together with day, become the two blocks keys.
        app.getSharedPreferences("noscroll", 0).edit().putLong("usetotal_$old", 3_600_900).putLong("use_${old}_a.b", 1_800_000)
            .putInt("opens_${old}_a.b", 4).putLong("usetotal_$recent", 60_000).putLong("use_${recent}_a.b", 60_000)
            .putInt("total", 7).putInt("today", 2).putString("day", LocalDate.ofEpochDay(today).toString()).putBoolean("report_on", false).commit()
        assertEquals("${today - 12}:3600:17:1,${today - 2}:60:17:1",
            row("SELECT group_concat(day || ':' || screen_s || ':' || q || ':' || complete) FROM (SELECT * FROM day ORDER BY day)"))
        // Only the older day's per-app key yields a day_app row.
        assertEquals("${today - 12},1800,4", row("SELECT group_concat(day), SUM(fg_s), SUM(opens) FROM day_app"))
        assertEquals("7,{\"day\":$today,\"n\":2},1", row("SELECT (SELECT v FROM kv WHERE k = 'blocks_total'), " +
            "(SELECT v FROM kv WHERE k = 'blocks_carry'), v FROM kv WHERE k = 'legacy_migrated'"))
        // Every imported key is removed, and report_on stays.
        assertEquals(setOf("report_on"), app.getSharedPreferences("noscroll", 0).all.keys)
        // Imported once: a key seen later is only dropped.
        app = freshApp()
        app.getSharedPreferences("noscroll", 0).edit().putLong("usetotal_$recent", 1).commit()
        // With legacy_migrated set, the new key is dropped without import, leaving two days.
        assertEquals("2", row("SELECT COUNT(*) FROM day"))
        assertEquals(setOf("report_on"), app.getSharedPreferences("noscroll", 0).all.keys)
    }

    @Test fun retentionHorizons() {
        sql("INSERT INTO app(id, pkg) VALUES (1, 'a.b')")
        val byDay = mapOf(
            "hour(day, h)" to 35, "nudge(day, t_ms, kind)" to 35, "timer_day(day, kind, target)" to 8,
            "day_app(day, app)" to 400, "day_rule(day, rule)" to 400, "remote_day_app(day, device, pkg, fg_s, opens, notifs)" to 28,
            "remote_day(day, device, screen_s, social_s, night_s, focus_done, q)" to 400,
            "day(day, tz, goal_screen_s, goal_social_s, goal_unlocks, updated_ms)" to 1096,
        )
        // Each table gets one row on the day just outside its horizon and one on its first kept
        // day. hour keeps 35 days, so today - 35 goes and today - 34 stays.
        for ((t, keep) in byDay) for (d in listOf(today - keep, today - keep + 1)) {
            val n = t.count { it == ',' }
            // Every column after day is filled with 1, one for each comma in the column list.
            sql("INSERT INTO $t VALUES (?${", 1".repeat(n)})", d)
        }
        // Midnight of the first kept day, in ms.
        val cut = { keep: Int -> (today - keep + 1) * DayMath.DAY_MS }
        for (t in listOf(cut(12) - 1, cut(12))) {
            sql("INSERT INTO screen_log(t, type) VALUES (?, 15)", t); sql("INSERT INTO listener_log(t, on_) VALUES (?, 1)", t)
        }
        // A session started 1 ms before the 400-day cut goes and one started on the cut stays. An
        // open session with ended_ms null stays even though it started at 0.
        for ((start, end) in listOf(cut(400) - 1 to 0L, cut(400) to 0L, 0L to null))
            sql("INSERT INTO focus_session(started_ms, planned_s, started_elapsed, boot_count, how, ended_ms) VALUES (?, 60, 0, 0, 'manual', ?)", start, end)
        // Of the eras started 30, 20 and 1 day back, only the 30-day one goes.
        for (t in listOf(now - 30 * DayMath.DAY_MS, now - 20 * DayMath.DAY_MS, now - DayMath.DAY_MS)) sql("INSERT INTO zone(since_ms, tz) VALUES (?, 'Etc/UTC')", t)

        Db.get(app).write { Retention.prune(it, now) }
        for ((t, keep) in byDay) assertEquals(t, "${today - keep + 1},1", row("SELECT MIN(day), COUNT(*) FROM ${t.substringBefore('(')}"))
        assertEquals("${cut(12)},${cut(12)}", row("SELECT MIN(t), (SELECT MIN(t) FROM listener_log) FROM screen_log"))
        assertEquals("${cut(400)},0", row("SELECT group_concat(started_ms) FROM focus_session"))  // an open session stays
        assertEquals("2", row("SELECT COUNT(*) FROM zone"))                                  // the era in force at the cut stays
    }
}
