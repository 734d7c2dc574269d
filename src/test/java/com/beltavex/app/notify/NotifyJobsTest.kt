/*
 * Tests the alarm-driven notifications, the weekly report and the bedtime reminders. Each test
 * seeds day rows and settings in a fresh app, and Alarms.rearm then schedules the alarms. The test
 * finds each alarm in the shadow AlarmManager by the EXTRA_CODE in its PendingIntent. fire()
 * delivers one alarm and drain() waits on the main looper and on Alarms.executor, so the posted
 * notifications and the next scheduled time can be read straight after.
 */
package com.beltavex.app.notify

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.text.format.DateFormat
import com.beltavex.app.MainActivity
import com.beltavex.app.Prefs
import com.beltavex.app.R
import com.beltavex.app.core.DayMath
import com.beltavex.app.core.Formats
import com.beltavex.app.core.ScheduleMath
import com.beltavex.app.data.Db
import com.beltavex.app.data.freshApp
import com.beltavex.app.data.row
import com.beltavex.app.data.sql
import com.beltavex.app.usage.RollupRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class NotifyJobsTest {
    private val app = freshApp().also { shadowOf(it).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) }
    private val am = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val now = System.currentTimeMillis()
    private val today = Math.floorDiv(now, DayMath.DAY_MS)   // the test JVM runs in UTC
    /**
     * now truncated to the whole minute, so alarm times built from minutes of the day compare
     * exactly.
     */
    private val minute = now / 60_000 * 60_000

    /**
     * single() fails when no alarm carries the code, or when more than one does.
     */
    private fun alarm(code: Int) = am.scheduledAlarms.single { shadowOf(it.operation).savedIntent.getIntExtra(Alarms.EXTRA_CODE, 0) == code }

    /** Delivers the alarm to AlarmReceiver and waits for its work and the re-arm. */
    private fun fire(code: Int) {
        am.fireAlarm(alarm(code))
        drain()
    }
    private fun drain() {
        shadowOf(app.mainLooper).idle()
        // The empty task's get() holds the test until Alarms.executor reaches it.
        Alarms.executor.submit {}.get()
    }

    @Test fun weeklyReportOnceAWeekAndItsTap() {
        // The report slot is today's weekday at the current minute of the day, for example minute
        // 600 at 10:00 UTC.
        Alarms.Settings(app).apply { reportDay = ScheduleMath.weekdayOf(today); reportMin = ((minute - today * DayMath.DAY_MS) / 60_000).toInt() }
        fun sealed(d: Long) = sql("INSERT INTO day(day, tz, screen_s, goal_screen_s, goal_social_s, goal_unlocks, complete, updated_ms) " +
            "VALUES (?, 'Etc/UTC', 3600, 7200, 3600, 50, 1, 0)", d)
        for (d in today - 3..today - 1) sealed(d)
        Alarms.rearm(app)
        assertEquals(minute, alarm(Alarms.REPORT).triggerAtTime)   // today's slot, not yet fired: delivered late
        // Three counted days: no card, and the week stays unclaimed.
        fire(Alarms.REPORT)
        assertEquals(0, nm.size())
        assertNull(row("SELECT v FROM kv WHERE k = 'report_last_week'"))
        // Even with no report, the alarm moves on by exactly 7 days from the slot.
        assertEquals(minute + 7 * DayMath.DAY_MS, alarm(Alarms.REPORT).triggerAtTime)
        // A fourth day; the next COLLECT catches the report up.
        sealed(today - 4)
        // With four sealed days, collect posts the report itself and stores today's day number as
        // report_last_week.
        RollupRunner.collect(app)
        val n = nm.getNotification(Notifier.ID_REPORT)!!
        assertEquals(Channels.REPORT, n.channelId)
        assertEquals(R.drawable.ic_stat_report, n.smallIcon.resId)
        assertEquals("$today", row("SELECT v FROM kv WHERE k = 'report_last_week'"))
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(ComponentName(app, MainActivity::class.java), tap.component)
        assertEquals(listOf("week", true), listOf(tap.getStringExtra(Notifier.EXTRA_TAB), tap.getBooleanExtra(Notifier.EXTRA_REPORT, false)))
        // Once a week: the alarm firing again posts nothing new.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        fire(Alarms.REPORT)
        assertEquals(0, nm.size())
        // The tap opens the Week tab.
        val main = Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        // An empty block goes through Db.onWriter before ui.tab, where MainActivity's tab choice
        // is expected, is read back from kv.
        Db.onWriter {}
        assertEquals("week", row("SELECT v FROM kv WHERE k = 'ui.tab'"))
        main.pause().stop().destroy()
    }

    @Test fun remindersArmedByRearm() {
        val min = ((minute - today * DayMath.DAY_MS) / 60_000).toInt()
        for (pkg in listOf("com.instagram.android", "com.google.android.youtube", "com.zhiliaoapp.musically", "com.ss.android.ugc.trill", "com.facebook.katana"))
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg } })
        // With min as the current minute of the day, bedtime starts at min + 20 and ends at min +
        // 1410, which is min - 30 modulo 1440.
        Prefs(app).apply { sleepEnabled = true; sleepStart = (min + 20) % 1440; sleepEnd = (min + 1410) % 1440 }
        // The night may end on yesterday's row (just after midnight).
        sql("INSERT INTO day(day, tz, goal_screen_s, goal_social_s, goal_unlocks, updated_ms) VALUES (?, 'Etc/UTC', 0, 0, 0, 0)", today - 1)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        Alarms.rearm(app)
        // Wind-down 30 min before the start (already due), morning 10 min after the last end, edge at the start.
        assertEquals(listOf(minute - 10 * 60_000, minute - 20 * 60_000, minute + 20 * 60_000),
            listOf(Alarms.WIND_DOWN, Alarms.MORNING, Alarms.EDGE).map { alarm(it).triggerAtTime })
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm(Alarms.EDGE).windowLengthMs)
        // Importance 2 is IMPORTANCE_LOW and 3 is IMPORTANCE_DEFAULT, and the channels are sorted
        // by id before comparing.
        assertEquals(app.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id to it.importance }.sortedBy { it.first },
            listOf("focus" to 2, "reminders" to 3, "report" to 3, "status" to 2))

        fire(Alarms.WIND_DOWN)
        val wind = nm.getNotification(Notifier.ID_WIND_DOWN)!!
        assertEquals(Channels.REMINDERS, wind.channelId)
        // The title allows 19 or 20 minutes, since the clock has moved past the truncated minute
        // by the time the wind-down fires.
        assertTrue(wind.extras.getString(Notification.EXTRA_TITLE)!!.matches(Regex("Bedtime in (19|20) minutes")))
        val bed = Formats.clock((min + 20) % 1440, DateFormat.is24HourFormat(app))
        assertEquals("Instagram, YouTube and 2 others pause at $bed.", wind.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("Start bedtime now", wind.actions.single().title)

        fire(Alarms.MORNING)
        val morning = nm.getNotification(Notifier.ID_MORNING)!!
        assertEquals("Good morning", morning.extras.getString(Notification.EXTRA_TITLE))
        // No use in the night: kept, like the night before.
        assertTrue(morning.extras.getString(Notification.EXTRA_TEXT)!!.matches(Regex("Phone use last night: 0 min\\. Bedtime kept [12] nights? in a row\\.")))

        // Without leave to set exact alarms, the edge is armed inexact.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        fire(Alarms.EDGE)
        // Firing EDGE re-arms it at the same bedtime start, min + 20, but with a heuristic window
        // once exact alarms are refused.
        assertEquals(minute + 20 * 60_000, alarm(Alarms.EDGE).triggerAtTime)
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarm(Alarms.EDGE).windowLengthMs)
    }
}
