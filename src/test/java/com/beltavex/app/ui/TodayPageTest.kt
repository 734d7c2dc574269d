/*
 * Exercises the Today page of MainActivity end to end against the real database, with usage
 * access, permissions and installed apps set through Robolectric shadows. Each test starts from
 * fresh, which resets rollup state and tables. It then grants or withholds the three accesses,
 * opens the activity, and writes made-up rows with fill or direct SQL. The state-changed broadcast
 * then makes the page redraw from those rows. Work the page hands to other threads is awaited by
 * polling with until, and full-page screenshots are saved along the way. close tears the activity
 * down and drops cached labels so later tests start clean.
 */
package com.beltavex.app.ui

import android.app.AppOpsManager
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.text.format.DateFormat
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import com.beltavex.app.BlockerService
import com.beltavex.app.MainActivity
import com.beltavex.app.Prefs
import com.beltavex.app.R
import com.beltavex.app.StartApp
import com.beltavex.app.account.Account
import com.beltavex.app.account.TokenVault
import com.beltavex.app.config.ActiveConfig
import com.beltavex.app.core.Formats
import com.beltavex.app.core.HealthScore
import com.beltavex.app.core.HourSlot
import com.beltavex.app.core.TokenReply
import com.beltavex.app.data.Db
import com.beltavex.app.stubs.StubKeyStore
import com.beltavex.app.data.Kv
import com.beltavex.app.data.PolicyRepo
import com.beltavex.app.data.UsageRepo
import com.beltavex.app.enforce.FocusController
import com.beltavex.app.enforce.Timers
import com.beltavex.app.jobs.Jobs
import com.beltavex.app.ui.charts.BarChartView
import com.beltavex.app.ui.charts.RingView
import com.beltavex.app.usage.AppCatalog
import com.beltavex.app.usage.NotificationCounter
import com.beltavex.app.usage.RollupRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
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
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.time.ZoneId
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
class TodayPageTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var main: ActivityController<MainActivity>
    private val root: View get() = main.get().window.decorView
    private val is24 get() = DateFormat.is24HourFormat(app)
    /**
     * The map's key order pairs each package with appSeconds by index, so the first gets 3000 s
     * (50 min) and the sixth 300 s.
     */
    private val labels = mapOf("com.instagram.android" to "Instagram", "com.google.android.youtube" to "YouTube",
        "com.android.chrome" to "Chrome", "com.whatsapp" to "WhatsApp", "com.spotify.music" to "Spotify",
        "com.google.android.gm" to "Gmail")
    private val appSeconds = listOf(3000, 2400, 1500, 900, 600, 300)

    /**
     * Writes a static field by reflection; the null receiver makes this fail for an instance
     * field.
     */
    private fun set(cls: Class<*>, field: String, v: Any?) =
        cls.getDeclaredField(field).apply { isAccessible = true }.set(null, v)

    @Before fun fresh() {
        // As in a new process: no rollup has run, the COLLECT slot is not taken, and the rule
        // switches are read from this test's preferences.
        set(RollupRunner::class.java, "lastRunElapsed", 0L)
        set(RollupRunner::class.java, "collectScheduled", false)
        set(ActiveConfig::class.java, "switches", null)
        // Clears stats, focus sessions and timers, and marks onboarding done so each test starts
        // past onboarding.
        Db.get(app).write { db ->
            UsageRepo.deleteAllStats(db, System.currentTimeMillis())
            for (t in listOf("focus_session", "timer")) db.execSQL("DELETE FROM $t")
            Kv.delete(db, "focus.active", "rollup_floor_day", "ui.tab")
            Kv.put(db, Kv.ONBOARDING_DONE, "1")
        }
        // Dropped before installing, so labels are read again from the packages installed next.
        AppCatalog.invalidate()
        for ((pkg, label) in labels) shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
    }

    @After fun close() {
        // Only tests that called open have a controller to take down.
        if (::main.isInitialized) main.pause().stop().destroy()
        // The labels of the packages installed here are not kept for later tests.
        AppCatalog.invalidate()
    }

    /**
     * Sets the three accesses together: usage stats through app ops, the blocker as an enabled
     * accessibility service, and the notification listener. With false each is withheld, so the
     * page shows its three alerts.
     */
    private fun grant(on: Boolean = true) {
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
            Process.myUid(), app.packageName, if (on) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            if (on) ComponentName(app, BlockerService::class.java).flattenToString() else "")
        shadowOf(app.getSystemService(NotificationManager::class.java))
            .setNotificationListenerAccessGranted(ComponentName(app, NotificationCounter::class.java), on)
    }

    private fun open() {
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Waits out the refresh queued on the writer before it, then its redraw.
        Db.get(app).write { }
        StartApp.settle()
    }

    /** Redraws the way the app does when its state changes. */
    private fun redraw() {
        app.sendBroadcast(Intent("com.beltavex.app.STATE_CHANGED").setPackage(app.packageName))
        StartApp.settle()
    }

    private fun texts() = StartApp.texts(root)
    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)

    private fun until(what: String, cond: () -> Boolean) {
        // Polls up to 200 times, sleeping 10 ms and settling the main looper between checks. That
        // gives other threads about two seconds before the test fails with the page's texts.
        repeat(200) { if (cond()) return; SystemClock.sleep(10); StartApp.settle() }
        error("never: $what; shown: ${texts()}")
    }

    /**
     * Collects views of cls depth first in child order; a matching view is returned without
     * searching its children.
     */
    private fun <T : View> all(v: View, cls: Class<T>): List<T> = when {
        cls.isInstance(v) -> listOf(cls.cast(v)!!)
        v is ViewGroup -> (0 until v.childCount).flatMap { all(v.getChildAt(it), cls) }
        else -> emptyList()
    }

    /** Clicks the shown button [label], in the card that shows [near] when given. */
    private fun tap(label: String, near: String? = null) {
        // With near, the search is limited to the parent of the first shown TextView whose text
        // equals near exactly. This ties a repeated button label to its own card.
        val scope = near?.let { n -> all(root, TextView::class.java).first { it.isShown && it.text.toString() == n }.parent as View } ?: root
        all(scope, Button::class.java).first { it.isShown && it.text.toString() == label }.performClick()
        StartApp.settle()
    }

    /** Saves the whole page, scrolled content included, as <screens>/<name>.png. */
    private fun shot(name: String) {
        StartApp.show(name, root)
        // The first shown ScrollView's only child holds the whole page, so content below the
        // screen gets drawn too.
        val page = all(root, ScrollView::class.java).first { it.isShown }.getChildAt(0)
        // 1080 px is the 360 dp width at xxhdpi's factor of 3; the unspecified height lets the
        // content take its full height.
        page.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        page.layout(0, 0, 1080, page.measuredHeight)
        val bmp = Bitmap.createBitmap(1080, page.measuredHeight, Bitmap.Config.ARGB_8888)
        // The app's background colour is painted first so the PNG shows the page behind its views.
        Canvas(bmp).apply { drawColor(app.getColor(R.color.bg)) }.also { page.draw(it) }
        File(StartApp.dir, "$name-full.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Made-up usage for today: 2h 30m over six apps, the hours 7..22, a score, with quality bits [q]. */
    private fun fill(q: Int = 0) = Db.get(app).write { db ->
        val d = UsageRepo.today(db)
        val p = Prefs(app)
        // INSERT OR REPLACE lets a later fill on the same day overwrite the row. The goal columns
        // take the current Prefs, so the rings compare against the goals the page reads. 9000 s is
        // the 2h 30m of screen time, and first_min 432 is the 7:12 first pickup.
        db.execSQL("INSERT OR REPLACE INTO day(day, tz, screen_s, social_s, unlocks, first_min, night_s, " +
            "longest_free_s, focus_s, focus_done, notifs, goal_screen_s, goal_social_s, goal_unlocks, q, updated_ms) " +
            "VALUES (?, ?, 9000, 5400, 46, 432, 600, 5400, 1500, 1, 58, ?, ?, ?, ?, ?)",
            arrayOf<Any>(d, ZoneId.systemDefault().id, p.goalScreenS, p.goals.socialS, p.goalUnlocks, q, 1L))
        // The six apps sum to 8700 s: 3000 + 2400 + 1500 + 900 + 600 + 300.
        labels.keys.forEachIndexed { i, pkg ->
            db.execSQL("INSERT INTO day_app(day, app, fg_s, opens, notifs) VALUES (?, ?, ?, 4, 2)",
                arrayOf<Any>(d, UsageRepo.appId(db, pkg), appSeconds[i]))
        }
        // Hours 7 to 22 get 500 s and three pickups each, except hour 21, which gets 1500 s (25
        // min); the hour chart test taps that hour.
        UsageRepo.putHours(db, d, List(24) { h -> if (h in 7..22) HourSlot(if (h == 21) 1500L else 500L, 3) else HourSlot(0, 0) })
        // compute may return null; then no score is stored and the page keeps its no-score state.
        HealthScore.compute(HealthScore.Inputs(9000, p.goalScreenS, 5400, p.goals.socialS, 46, p.goalUnlocks,
            600, 5400, 1, 58, q, focusS = 1500))?.let { UsageRepo.setScore(db, d, it.score, HealthScore.VERSION, it.json) }
    }

    /** Job 1: screen time, pickups and focus against the goals, first pickup, notifications; the refresh takes COLLECT. */
    @Test fun ringsShowTodayAgainstTheGoals() {
        grant()
        val jobs = app.getSystemService(JobScheduler::class.java)
        // No collect job exists before the page opens, so the check after open shows that the
        // refresh scheduled it.
        assertNull(jobs.getPendingJob(Jobs.COLLECT))
        open()
        // Showing Today ran the refresh, which took the COLLECT job slot.
        assertNotNull(jobs.getPendingJob(Jobs.COLLECT))
        fill(); redraw()
        shot("today-1-rings")
        val p = Prefs(app)
        // The first three rings are screen, pickups and focus; focus_s 1500 reads as 25 min
        // against goalFocusMin turned into seconds.
        assertEquals(listOf(
            s(R.string.today_ring_desc, s(R.string.today_ring_screen), "2h 30m", Formats.duration(p.goalScreenS)),
            s(R.string.today_ring_desc, s(R.string.today_ring_pickups), "46", "${p.goalUnlocks}"),
            s(R.string.today_ring_desc, s(R.string.today_ring_focus), "25 min", Formats.duration(p.goalFocusMin * 60L))),
            all(root, RingView::class.java).take(3).map { it.contentDescription })
        assertTrue(s(R.string.today_first_pickup, Formats.clock(432, is24)) in texts())
        assertTrue(s(R.string.today_notifs, 58) in texts())
    }

    /** Job 2: the top apps with time and timer; none says so; "see all" opens the Apps tab. */
    @Test fun topAppsWithTimersAndSeeAll() {
        grant(); open()
        assertTrue(s(R.string.today_no_apps) in texts())
        fill()
        // A timer of 60 on the second app, whose 2400 s show as 40 min against a limit shown as
        // 1h.
        Db.get(app).write { Timers.save(it, PolicyRepo.Timer(PolicyRepo.TIMER_APP, "com.google.android.youtube", 60), 1L) }
        redraw()
        shot("today-2-apps")
        assertTrue(s(R.string.today_app_line, "Instagram", "50 min") in texts())
        assertTrue(s(R.string.today_app_line, "YouTube", s(R.string.today_app_timer, "40 min", "1h")) in texts())
        assertFalse(texts().any { it.startsWith("Gmail") })       // only the top five
        // The chosen tab is stored in Kv and polled, since the write may not have landed when the
        // click returns.
        tap(s(R.string.today_see_all))
        until("Apps tab") { Kv.get(app, "ui.tab") == "apps" }
    }

    /** Job 3: the 24-hour chart; tapping an hour shows its detail. */
    @Test fun hourChartShowsAnHour() {
        grant(); open(); fill(); redraw()
        assertTrue(s(R.string.today_hours_hint) in texts())
        shot("today-3-hours")
        val chart = all(root, BarChartView::class.java).single()
        // 21.5 bar widths is the middle of hour 21's bar in a 24-bar chart; fill gave that hour
        // 1500 s and 3 pickups.
        val x = chart.width / 24f * 21.5f
        for (a in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // A down and an up at one point make a tap.
            chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, x, 10f, 0))
        assertTrue(s(R.string.today_hour_detail, Formats.hour(21, is24), "25 min", 3) in texts())
        // Saved under the same name as before, so this picture, with the hour's detail showing,
        // replaces the first.
        shot("today-3-hours")
    }

    /** Job 4: the score with its reasons and how it is computed; none yet says so. */
    @Test fun scoreWithPartsAndHow() {
        grant(); open()
        assertTrue(s(R.string.today_score_none) in texts())
        fill(); redraw()
        shot("today-4-score")
        // The expected text comes from the score fill stored, so the check holds whatever
        // HealthScore gives for these inputs.
        val score = Db.get(app).read { UsageRepo.record(it, UsageRepo.today(it))!!.score!! }
        // The fourth ring, index 3, is the score.
        assertEquals(s(R.string.today_score_desc, score, HealthScore.label(score)),
            all(root, RingView::class.java)[3].contentDescription)
        assertTrue(texts().containsAll(listOf(s(R.string.score_going_well), s(R.string.score_could_be_better))))
        tap(s(R.string.score_how))
        StartApp.show("today-4-how", ShadowAlertDialog.getLatestAlertDialog().window!!.decorView)
        val how = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        // The message is also the failure text, so every part line shows when one is missing.
        assertTrue(how, s(R.string.score_part_line, s(R.string.score_part_screen), 100, 35) in how)
        assertTrue(how, s(R.string.score_part_line, s(R.string.score_part_social), 50, 20) in how)
    }

    /** Job 5: the current streaks, the best one kept in Kv, and bedtime tonight. */
    @Test fun streaksAndBedtime() {
        grant(); open()
        // The start is in minutes past midnight: 22:30 is 1350.
        Prefs(app).apply { sleepEnabled = true; sleepStart = 22 * 60 + 30 }
        Db.get(app).write { db ->
            val d = UsageRepo.today(db)
            // Three complete days before today, each at 3600 s, well under the 10800 s goal; with
            // today these give the expected goal streak of 4.
            for (ago in 1..3) db.execSQL("INSERT INTO day(day, tz, screen_s, goal_screen_s, goal_social_s, goal_unlocks, " +
                "complete, updated_ms) VALUES (?, 'UTC', 3600, 10800, 3600, 80, 1, 1)", arrayOf<Any>(d - ago))
            Kv.put(db, "best_streak_focus", 5L)
        }
        fill(); redraw()
        shot("today-5-streaks")
        assertTrue(s(R.string.today_streak, 4, 0, 1) in texts())
        assertTrue(s(R.string.today_bedtime, Formats.clock(22 * 60 + 30, is24)) in texts())
        // The best goal streak is stored after the page draws, so it is polled until it reaches 4.
        until("best streak stored") { Kv.getLong(app, "best_streak_goal") == 4L }
        assertEquals(5L, Kv.getLong(app, "best_streak_focus"))     // a higher stored best stays
    }

    /** Job 6: "Start focus" and "Pause feeds" start them, and the page shows them running. */
    @Test fun startFocusAndPauseFeeds() {
        grant(); open()
        tap(s(R.string.today_start_focus))
        // Formatting with an empty argument gives the string's fixed opening, since the shown line
        // fills the argument in.
        until("focus shown") { texts().any { it.startsWith(s(R.string.today_focus_started, "")) } }
        assertFalse(s(R.string.today_start_focus) in texts())
        shot("today-6-focus")
        // Ends the focus from outside the page, which must bring both buttons back.
        FocusController.end(app)
        until("buttons back") { s(R.string.today_pause_feeds) in texts() }
        tap(s(R.string.today_pause_feeds))
        until("feeds shown") { texts().any { it.startsWith(s(R.string.today_feeds_blocked, "")) } }
        // Pause feeds starts the only running session, stored with how set to quick; its app list
        // is exactly the feed apps.
        assertEquals("quick", Db.get(app).read { PolicyRepo.runningSessions(it).single().how })
        assertEquals(FocusController.feedApps().sorted(), FocusController.refresh(app)!!.apps)
    }

    /** Job 7: each alert only while it holds; the rule, include and keep actions act. */
    @Test fun alertsActAndGo() {
        grant(false)
        // Turning off a bundled rule makes the page offer to turn it back on, naming that rule's
        // app and its 50 min from fill.
        val instagram = ActiveConfig.bundled().rules.first { it.key == "instagram" }
        Prefs(app).setEnabled(instagram, false)
        val now = System.currentTimeMillis()
        // A local sign-in and a stored token give an account whose consent can be changed below.
        Account.saveSignIn(app, TokenReply("t", "u", "a@b.c", "d", "Phone", null, false, now, null, null, emptyList()), 1L, 1, now)
        StubKeyStore.install()
        assertTrue(TokenVault.put(app, "nsd_" + "a".repeat(43)))
        // Nothing listens there: the consent post the include makes fails and stays pending.
        app.getSharedPreferences("noscroll", 0).edit().putString("server_url", "http://127.0.0.1:9").commit()
        // Consent is on and posted with the tracked scope, so the page offers apps for inclusion
        // one at a time, in usage order.
        Account.updateConsent(app) { it.copy(on = true, posted = true, scope = "tracked") }
        try {
            open(); fill(); redraw()
            shot("today-7-alerts")
            val rule = s(R.string.today_alert_rule, instagram.title, "50 min")
            val include = s(R.string.today_alert_include, "Instagram")
            assertTrue(texts().containsAll(listOf(s(R.string.today_alert_usage), s(R.string.today_alert_blocking),
                s(R.string.today_alert_notifications), rule, include)))
            // Scoped by the rule alert's own text, so the rule card's turn-on button is pressed
            // rather than one in a permission alert.
            tap(s(R.string.perm_turn_on), rule)
            assertTrue(Prefs(app).isEnabled(instagram))
            assertFalse(rule in texts())
            tap(s(R.string.today_include), include)
            until("next app") { s(R.string.today_alert_include, "YouTube") in texts() }
            // Including records the package as acknowledged in the consent, even though the post
            // fails.
            assertTrue("com.instagram.android" in Account.snapshot(app)!!.consent.ackTracked)
            tap(s(R.string.today_keep_on_phone))
            // The include string with an empty name, trimmed, is the fixed tail every include
            // alert ends with.
            until("no include alert") { texts().none { it.endsWith(s(R.string.today_alert_include, "").trim()) } }
            // With the accesses granted, the three permission alerts go away on the next redraw.
            grant(); redraw()
            assertTrue(texts().none { it in listOf(s(R.string.today_alert_usage), s(R.string.today_alert_blocking),
                s(R.string.today_alert_notifications)) })
        } finally {
            // Signing out in finally keeps the account from reaching later tests even when an
            // assertion fails.
            Account.signOutLocal(app, null)
            // Its Db write runs on Account.bg; a write still queued on db-writer when the test ends is
            // dropped by Robolectric's looper reset and leaves bg stuck for the rest of the run.
            Account.bg.submit {}.get(10, TimeUnit.SECONDS)
        }
    }

    /** Job 8: the empty, estimated and backfill notes. */
    @Test fun notesOnEmptyEstimatedAndBackfill() {
        grant(); open()
        assertTrue(s(R.string.today_empty_usage) in texts())
        assertFalse(s(R.string.today_backfill) in texts())       // the first refresh did the backfill
        // With quality 2 in the day row, the page shows the estimated note.
        fill(q = 2)
        // Clearing backfill_done brings the backfill note back on the next redraw.
        Kv.delete(app, "backfill_done")
        redraw()
        shot("today-8-notes")
        assertTrue(texts().containsAll(listOf(s(R.string.today_estimated), s(R.string.today_backfill))))
        assertFalse(s(R.string.today_empty_usage) in texts())
    }
}
