/*
 * Exercises usage collection on Robolectric. Fake usage events or fallback counters go in, and
 * RollupRunner or NsJobService's COLLECT job rolls them into the day, day_app and hour tables. SQL
 * reads through row() then check the stored values. The notification test drives
 * NotificationCounter's callbacks directly and checks what Counters.flushNow writes. Times come
 * from at(), so hours line up with UTC days.
 */
package com.beltavex.app.usage

import android.app.AlarmManager
import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.os.PersistableBundle
import android.os.Process
import android.os.SystemClock
import android.service.notification.StatusBarNotification
import com.beltavex.app.core.DayMath
import com.beltavex.app.data.Counters
import com.beltavex.app.data.Kv
import com.beltavex.app.data.await
import com.beltavex.app.data.freshApp
import com.beltavex.app.data.row
import com.beltavex.app.data.sql
import com.beltavex.app.jobs.Jobs
import com.beltavex.app.jobs.NsJobService
import com.beltavex.app.notify.Alarms
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder

@RunWith(RobolectricTestRunner::class)
class UsageJobsTest {
    /**
     * JUnit builds a new instance for each test, so freshApp() runs once per test.
     */
    private val app = freshApp()
    private val now = System.currentTimeMillis()
    private val today = Math.floorDiv(now, DayMath.DAY_MS)   // the test JVM runs in UTC
    /**
     * Gives epoch ms for minute min of the given day; negative minutes land in the previous day,
     * e.g. at(d, -60) is 23:00 on day d - 1 and at(d, 600) is 10:00 on day d.
     */
    private fun at(day: Long, min: Int) = day * DayMath.DAY_MS + min * 60_000L
    private val ig = "com.instagram.android"

    @Test fun collectJobRollsUpEvents() {
        val usm = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        fun ev(t: Long, type: Int, pkg: String? = null) = usm.addEvent(EventBuilder.buildEvent().setTimeStamp(t).setEventType(type)
            .apply { if (pkg != null) setPackage(pkg).setClass("$pkg.Main") }.build())
        val d = today - 2
        // These are UsageEvents type codes: 15 and 16 mark the screen going interactive and
        // non-interactive, 1 and 2 an app moving to foreground and background.
        ev(at(d, -60), 15); ev(at(d, -50), 16)                          // the evening before: backfill starts on day d
        // Screen on from 9:59 to 10:31 gives 32 min = 1920 s of screen_on_s; ig in front from
        // 10:00 to 10:30 gives 1800 s, which is expected as both screen and social time.
        ev(at(d, 599), 15); ev(at(d, 600), 1, ig); ev(at(d, 630), 2, ig); ev(at(d, 631), 16)
        // The listener was on all along, so day d's notification count is known (0).
        shadowOf(app.getSystemService(NotificationManager::class.java))
            .setNotificationListenerAccessGranted(ComponentName(app, NotificationCounter::class.java), true)
        // at(d, -120) is 22:00 of the day before, so the listener was on before day d began.
        Counters.listener(app, true, at(d, -120))
        sql("INSERT INTO hour(day, h, screen_s) VALUES (?, 1, 5)", today - 40)   // past the 35-day horizon

        // refreshSoon (Today's call) takes the COLLECT slot...
        var ran: Boolean? = null
        // The callback reports the outcome, and await polls until it has run.
        RollupRunner.refreshSoon(app) { ran = it }
        await("refreshSoon") { ran != null }
        assertTrue(ran!!)
        val job = app.getSystemService(JobScheduler::class.java).getPendingJob(Jobs.COLLECT)!!
        // COLLECT must repeat every 6 h with 2 h flex and be persisted across reboots.
        assertEquals(listOf(6 * 3600_000L, 2 * 3600_000L, true), listOf(job.intervalMillis, job.flexMillis, job.isPersisted))
        // Clearing alarms here means any alarm found later was set by the job itself.
        app.getSystemService(AlarmManager::class.java).cancelAll()
        // ...and the job runs COLLECT: rows, seal, score, retention, then the report hook re-arms the alarms.
        val svc = Robolectric.buildService(NsJobService::class.java).create().get()
        // true from onStartJob means the work continues in the background, hence the wait for the
        // job to finish.
        assertTrue(svc.onStartJob(JobParameters(null, null, Jobs.COLLECT, PersistableBundle(), null, null, 0, false, false, false, null, null, null)))
        await("COLLECT") { shadowOf(svc).isJobFinished }
        assertEquals("1800,1920,1800,1,100,0,0", row("SELECT screen_s, screen_on_s, social_s, complete, score, q, notifs FROM day WHERE day = ?", d))
        assertEquals("$ig,1800,1", row("SELECT pkg, fg_s, opens FROM day_app JOIN app ON app.id = app WHERE day = ?", d))
        // Hour 9 holds only the 9:59 unlock, and hour 10 holds all 1800 s.
        assertEquals("9:0:1,10:1800:0", row("SELECT group_concat(h || ':' || screen_s || ':' || unlocks) FROM hour WHERE day = ?", d))
        // Today is still running, so it stays unsealed.
        assertEquals("0", row("SELECT complete FROM day WHERE day = ?", today))
        // Retention removed the row seeded 40 days back.
        assertNull(row("SELECT * FROM hour WHERE day = ?", today - 40))
        assertEquals("1", row("SELECT v FROM kv WHERE k = 'backfill_done'"))
        val codes = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .map { shadowOf(it.operation).savedIntent.getIntExtra(Alarms.EXTRA_CODE, 0) }
        assertEquals(listOf(Alarms.REPORT), codes)
    }

    @Test fun withoutAccessTheEstimateFillsTheDay() {
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        // Setting the usage-stats op to MODE_IGNORED is what makes UsageAccess.granted report
        // false.
        assertFalse(UsageAccess.granted(app))
        val d = today - 2
        // What BlockerService writes while usage access is off.
        Counters.screen(app, Counters.SCREEN_ON, at(d, 599))
        Counters.approxOpen(app, ig, at(d, 600))
        Counters.approxUsage(app, ig, at(d, 600), at(d, 630), social = true)
        assertTrue(RollupRunner.refresh(app, force = true))
        // An estimate (q bit 2) inside the event window seals by age.
        assertEquals("1800,1800,2,1", row("SELECT screen_s, social_s, q, complete FROM day WHERE day = ?", d))
        assertEquals("1800,1", row("SELECT fg_s, opens FROM day_app WHERE day = ?", d))
        assertEquals("10,1800", row("SELECT h, screen_s FROM hour WHERE day = ?", d))
        // The screen-on counter logs type 15, the same code usage events use for the screen going
        // interactive.
        assertEquals("15", row("SELECT type FROM screen_log WHERE t = ?", at(d, 599)))
        // Without usage access, backfill is never marked done.
        assertNull(row("SELECT v FROM kv WHERE k = 'backfill_done'"))
    }

    @Test fun notificationCounterCountsPostsAndLogsTheListener() {
        val svc = Robolectric.buildService(NotificationCounter::class.java).create().get()
        fun sbn(pkg: String, id: Int, flags: Int = 0) = StatusBarNotification(pkg, pkg, id, null, 0, 0,
            Notification().also { it.flags = flags }, Process.myUserHandle(), null, System.currentTimeMillis())
        // Marking c.c id 4 as showing before connect is what makes the later post of that id an
        // update.
        shadowOf(svc).addActiveNotification(sbn("c.c", 4))
        svc.onListenerConnected()
        assertTrue(NotificationCounter.connected)
        svc.onNotificationPosted(sbn("a.a", 1))                                   // counts
        svc.onNotificationPosted(sbn("a.a", 1))                                   // same key within 10 s
        svc.onNotificationPosted(sbn("c.c", 4, Notification.FLAG_ONLY_ALERT_ONCE)) // update of one already showing
        svc.onNotificationPosted(sbn("b.b", 2, Notification.FLAG_ONGOING_EVENT))
        svc.onNotificationPosted(sbn("b.b", 3, Notification.FLAG_GROUP_SUMMARY))
        svc.onNotificationPosted(sbn(app.packageName, 5))
        svc.onNotificationPosted(sbn("b.b", 6))                                   // counts
        // Robolectric's SystemClock.sleep advances its clock instead of waiting, which carries the
        // next post past the 10 s window.
        SystemClock.sleep(10_000)
        svc.onNotificationPosted(sbn("a.a", 1))                                   // counts again after 10 s
        svc.onListenerDisconnected()
        // Writes the counts out before the SQL reads below.
        Counters.flushNow(app)
        val day = Math.floorDiv(System.currentTimeMillis(), DayMath.DAY_MS)
        assertEquals("a.a,2", row("SELECT pkg, notifs FROM day_app JOIN app ON app.id = app WHERE day = ? AND pkg = 'a.a'", day))
        // Only b.b's id 6 counts; the ongoing and group-summary posts add nothing.
        assertEquals("b.b,1", row("SELECT pkg, notifs FROM day_app JOIN app ON app.id = app WHERE day = ? AND pkg = 'b.b'", day))
        // a.a's 2 plus b.b's 1 make 3, so neither c.c's update nor the app's own post was counted.
        assertEquals("3", row("SELECT notifs FROM day WHERE day = ?", day))
        // Log rows are 1 for connect and 0 for disconnect, in order.
        assertEquals("1,0", row("SELECT group_concat(on_) FROM (SELECT on_ FROM listener_log ORDER BY rowid)"))
        // The on-since value must equal the earliest listener log time.
        assertEquals(row("SELECT MIN(t) FROM listener_log"), row("SELECT v FROM kv WHERE k = ?", Kv.NOTIF_ON_SINCE_MS))
        assertFalse(NotificationCounter.connected)
    }
}
