/*
 * Tests the Week page, and through its companion holds helpers other UI tests share. These reset
 * stats and install made-up apps, write sealed days, open MainActivity, read shown texts and save
 * screenshots. Each test writes past days with day and opens the activity, often on the week tab
 * through the tab extra. It then checks averages, streaks, chart picks and the report and
 * suggestion cards against numbers worked out from those days. Chart taps are touch events at the
 * centre of a bar, and the suggestion buttons are judged by what they save in Prefs and the alarms
 * they re-arm.
 */
package com.beltavex.app.ui

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.SystemClock
import android.text.format.DateFormat
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import com.beltavex.app.MainActivity
import com.beltavex.app.Prefs
import com.beltavex.app.R
import com.beltavex.app.StartApp
import com.beltavex.app.StartApp.Companion.settle
import com.beltavex.app.core.Formats
import com.beltavex.app.core.HealthScore
import com.beltavex.app.data.Db
import com.beltavex.app.data.Kv
import com.beltavex.app.data.UsageRepo
import com.beltavex.app.notify.Alarms
import com.beltavex.app.notify.Notifier
import com.beltavex.app.notify.Reports
import com.beltavex.app.stubs.StubKeyStore
import com.beltavex.app.ui.charts.BarChartView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
class WeekPageTest {

    companion object {
        val app get() = RuntimeEnvironment.getApplication()
        /**
         * Labels installed by fresh; the day detail shows them as the app names.
         */
        val apps = mapOf("com.example.video" to "Video", "com.example.chat" to "Chat",
            "com.example.maps" to "Maps", "com.example.mail" to "Mail")

        /** No stats, onboarding done, the made-up apps installed. */
        fun fresh() {
            StubKeyStore.install()
            Db.get(app).write { db ->
                UsageRepo.deleteAllStats(db, System.currentTimeMillis())
                // Other phones' synced days are cleared too, so the all-phones view starts empty.
                listOf("remote_day", "remote_day_app", "remote_device").forEach { db.execSQL("DELETE FROM $it") }
                // Forgets the last tab, so opening without a tab extra shows the default page.
                Kv.delete(db, Kv.UI_TAB)
                Kv.put(db, Kv.ONBOARDING_DONE, "1")
            }
            for ((pkg, label) in apps) shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
            })
        }

        fun today(): Long = Db.get(app).read { UsageRepo.today(it) }

        /** A made-up sealed day [ago] days back, scored the way the rollup scores, with its apps. */
        fun day(ago: Int, screenS: Long, unlocks: Int = 50, notifs: Int = 60, nightS: Long = 600,
                focusS: Long = 0, bed: Int? = 1, scoreV: Int = 1, lateHourS: Long = 0,
                apps: Map<String, Long> = emptyMap()) = Db.get(app).write { db ->
            val d = today() - ago
            // Scored against the same fixed goals the row stores (10800 s screen, 80 unlocks), so
            // a test can rebuild the same score from the same Inputs; a null result fails the
            // setup.
            val score = HealthScore.compute(HealthScore.Inputs(screenS, 10_800, 0, 3600, unlocks, 80,
                nightS, null, if (focusS > 0) 1 else 0, notifs))!!
            // Each row is complete, with tz UTC and updated_ms 0; bed is stored as given, so null
            // leaves bedtime_kept empty.
            db.execSQL("INSERT INTO day(day, tz, screen_s, unlocks, notifs, night_s, focus_s, focus_done, " +
                "bedtime_kept, goal_screen_s, goal_social_s, goal_unlocks, score, score_v, score_json, " +
                "complete, updated_ms) VALUES (?, 'UTC', ?, ?, ?, ?, ?, ?, ?, 10800, 3600, 80, ?, ?, ?, 1, 0)",
                arrayOf(d, screenS, unlocks, notifs, nightS, focusS, if (focusS > 0) 1 else 0, bed,
                    score.score, scoreV, score.json))
            // Late screen time goes into hour 23 only; the bedtime suggestion test relies on this.
            if (lateHourS > 0) db.execSQL("INSERT INTO hour(day, h, screen_s) VALUES (?, 23, ?)", arrayOf(d, lateHourS))
            for ((pkg, s) in apps) db.execSQL("INSERT INTO day_app(day, app, fg_s) VALUES (?, ?, ?)",
                arrayOf(d, UsageRepo.appId(db, pkg), s))
        }

        /**
         * setup runs create through resume, then settle runs what the page posted.
         */
        fun open(intent: Intent = Intent(app, MainActivity::class.java)): ActivityController<MainActivity> =
            Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { settle() }

        fun texts(a: MainActivity) = StartApp.texts(a.window.decorView)

        fun s(id: Int, vararg args: Any): String = app.getString(id, *args)

        /** The shown view of [cls] whose text is [text]. */
        fun <T : TextView> find(a: MainActivity, cls: Class<T>, text: String): T =
            StartApp.views(a.window.decorView).filterIsInstance(cls).first { it.isShown && it.text.toString() == text }

        fun longDate(day: Long): String =
            LocalDate.ofEpochDay(day).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))

        /** Pictures the shown page whole, under the start command's screens/. */
        fun shot(name: String, a: MainActivity) {
            val page = StartApp.views(a.window.decorView).filterIsInstance<ScrollView>().first { it.isShown }
            StartApp.show(name, page.getChildAt(0), null)
        }
    }

    @Before fun setUp() = fresh()

    private fun tap(chart: View, index: Int, of: Int) {
        // Aims at the middle of bar index out of of equal bars: index 5 of 7 lies at 5.5/7 of the
        // width.
        val x = chart.width * (index + 0.5f) / of
        // Down and up share one timestamp, making a tap rather than a long press.
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            chart.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 10f, 0))
    }

    @Test fun chartDaysAveragesStreaksAndOtherPhones() {
        // Days 1 to 7 use 7200 s with 1500 s of focus and days 8 to 14 use 9000 s, all under the
        // 10800 s goal. Only days 1 to 3 carry score version 2, and only yesterday has apps.
        for (ago in 1..14) day(ago, if (ago <= 7) 7200 else 9000, focusS = if (ago <= 7) 1500 else 0,
            scoreV = if (ago <= 3) 2 else 1,
            apps = if (ago == 1) mapOf("com.example.video" to 4000L, "com.example.chat" to 2000L,
                "com.example.maps" to 1000L, "com.example.mail" to 200L) else emptyMap())
        // Days 15 to 28 break the screen goal at 12600 s and miss bedtime, so the goal and bedtime
        // streaks stop at 14.
        for (ago in 15..28) day(ago, 12_600, unlocks = 70, notifs = 90, nightS = 1200, bed = 0)
        // A tablet day 29 days back, before every local day, which shows up only in the 30-day
        // all-phones view.
        Db.get(app).write { db ->
            db.execSQL("INSERT INTO remote_device(id, name, client) VALUES ('t1', 'Tablet', 'android')")
            db.execSQL("INSERT INTO remote_day(device, day, screen_s, social_s, night_s, focus_done, q) " +
                "VALUES ('t1', ?, 5400, 0, 0, 0, 0)", arrayOf(today() - 29))
        }
        val a = open(Intent(app, MainActivity::class.java).putExtra("tab", "week")).get()
        val shown = texts(a)
        // Worked values: 7200 s is 20% less than the earlier week's 9000 s; night is 7 x 600 =
        // 4200 s; focus is 7 x 1500 = 10500 s. The score rules changed on the oldest day with
        // version 2, three days back.
        for (line in listOf(s(R.string.week_avg_screen_less, Formats.duration(7200), 20), s(R.string.week_avg_pickups, 50),
                s(R.string.week_avg_notifs, 60), s(R.string.week_night_total, Formats.duration(4200)),
                s(R.string.week_focus_total, Formats.duration(10_500)), s(R.string.week_bedtime_kept, 7, 7),
                s(R.string.week_streak_goal, 14, 14), s(R.string.week_streak_bed, 14, 14),
                s(R.string.week_streak_focus, 7, 7), s(R.string.week_score_rules_changed, longDate(today() - 3))))
            assertTrue("$line in $shown", line in shown)

        // A tap, the arrow keys and the accessibility actions each pick a day.
        val chart = StartApp.views(a.window.decorView).filterIsInstance<BarChartView>().single()
        // Index 5 of the 7 bars is yesterday, the one day with apps.
        tap(chart, 5, 7)
        val yesterday = texts(a)
        val sheet = HealthScore.compute(HealthScore.Inputs(7200, 10_800, 0, 3600, 50, 80, 600, null, 1, 60))!!
        for (line in listOf(longDate(today() - 1), s(R.string.week_day_screen, Formats.duration(7200)),
                s(R.string.week_day_score, sheet.score, sheet.label), "Video  ${Formats.duration(4000)}",
                "Chat  ${Formats.duration(2000)}", "Maps  ${Formats.duration(1000)}"))
            assertTrue("$line in $yesterday", line in yesterday)
        // Mail's 200 s is the fourth and smallest app, and it is left off the day's list.
        assertTrue("Mail  ${Formats.duration(200)}" !in yesterday)
        shot("week", a)
        // Left moves one day back, to two days ago; the two next-bar actions then move to
        // yesterday and then today, which has no row.
        chart.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        assertTrue(longDate(today() - 2) in texts(a))
        chart.performAccessibilityAction(R.id.chart_next_bar, null)
        chart.performAccessibilityAction(R.id.chart_next_bar, null)
        assertTrue(s(R.string.week_no_data) in texts(a))

        // 30 days against nothing before them; then other phones' days join as their own bars.
        find(a, TextView::class.java, s(R.string.week_range_30)).performClick()
        settle()
        // The 30-day average runs over the 28 local days with data: (7 x 7200 + 7 x 9000 + 14 x
        // 12600) / 28 = 10350 s, before all phones is chosen.
        assertTrue(s(R.string.week_avg_screen, Formats.duration((7 * 7200 + 7 * 9000 + 14 * 12_600) / 28L)) in texts(a))
        find(a, TextView::class.java, s(R.string.week_all_phones)).performClick()
        settle()
        // Bar 0 of 30 is 29 days back, where only the tablet has a day.
        tap(chart, 0, 30)
        assertTrue(s(R.string.week_day_from, "Tablet") in texts(a))
        assertTrue(s(R.string.week_day_screen, Formats.duration(5400)) in texts(a))
        shot("week_30_all_phones", a)
    }

    @Test fun reportNotificationOpensTheReportAndUseGoalSavesTheGoal() {
        for (ago in 1..14) day(ago, 7200, apps = mapOf("com.example.video" to 3600L))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Builds and posts the report for the last report day; the notification's intent then
        // opens the activity as a tap on it would.
        assertTrue(Notifier.weeklyReport(app, Reports.build(app, Reports.lastReportDay(app)!!)!!))
        val link = shadowOf(shadowOf(app.getSystemService(NotificationManager::class.java))
            .allNotifications.single().contentIntent).savedIntent
        val a = open(link).get()
        // The report opens the page at index 1 of the container.
        assertEquals(View.VISIBLE, a.findViewById<ViewGroup>(R.id.page_container).getChildAt(1).visibility)
        val shown = texts(a)
        assertTrue(shown.toString(), "Your week: ${Formats.duration(7200)} a day" in shown)
        assertTrue(s(R.string.week_report_top, "Video ${Formats.duration(3600)}") in shown)
        // Scrolled on to the report card.
        assertTrue(StartApp.views(a.window.decorView).filterIsInstance<ScrollView>().first { it.isShown }.scrollY > 0)
        shot("week_report", a)
        find(a, Button::class.java, s(R.string.week_use_goal)).performClick()
        settle()
        // The saved goal comes from the report's suggestion for a run of 7200 s days.
        assertEquals(9900L, Prefs(app).goalScreenS)
    }

    @Test fun useBedtimeSavesTheBedtimeAndRearmsTheAlarms() {
        // Every day has an hour of screen time at 23:00, which gives the suggested 21:30 start,
        // 1290 minutes past midnight.
        for (ago in 1..14) day(ago, 12_600, lateHourS = 3600)
        Prefs(app).sleepEnabled = true
        val a = open(Intent(app, MainActivity::class.java).putExtra("tab", "week")).get()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // The button label shows the suggested time in the device's 12- or 24-hour format.
        find(a, Button::class.java, s(R.string.week_use_bedtime, Formats.clock(1290, DateFormat.is24HourFormat(app)))).performClick()
        settle()
        assertEquals(1290, Prefs(app).sleepStart)
        // Re-armed at any hour: the wind-down now comes half an hour before the new 21:30 start.
        val windDown = alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.getIntExtra(Alarms.EXTRA_CODE, 0) == Alarms.WIND_DOWN }
        assertEquals(LocalTime.of(21, 0), Instant.ofEpochMilli(windDown.triggerAtTime).atZone(ZoneId.systemDefault()).toLocalTime())
    }
}
