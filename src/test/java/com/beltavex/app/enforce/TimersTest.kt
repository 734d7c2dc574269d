/*
 * Checks a six-minute app timer for one game through the BlockerServiceTest harness. The timer is
 * saved straight to the database and the game is opened. Time spent in the game first posts a
 * warning notification whose tap opens AppDetailActivity, then brings the app_limit interrupt. A
 * snooze from that screen is counted in the day's timer row, and the next interrupt offers none.
 */
package com.beltavex.app.enforce

import android.app.NotificationManager
import android.view.View
import android.widget.Button
import com.beltavex.app.InterruptActivity
import com.beltavex.app.R
import com.beltavex.app.StartApp
import com.beltavex.app.data.Db
import com.beltavex.app.data.PolicyRepo
import com.beltavex.app.data.UsageRepo
import com.beltavex.app.enforce.BlockerServiceTest.Companion.app
import com.beltavex.app.enforce.BlockerServiceTest.Companion.connect
import com.beltavex.app.enforce.BlockerServiceTest.Companion.idle
import com.beltavex.app.enforce.BlockerServiceTest.Companion.open
import com.beltavex.app.enforce.BlockerServiceTest.Companion.started
import com.beltavex.app.enforce.BlockerServiceTest.Companion.stay
import com.beltavex.app.notify.Notifier
import com.beltavex.app.ui.AppDetailActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An app timer: the five-minute warning, the limit interrupt, a snooze, then no snooze left. */
@RunWith(RobolectricTestRunner::class)
class TimersTest {
    @Before fun setUp() = BlockerServiceTest.fresh()
    @After fun tearDown() = BlockerServiceTest.disconnect()

    @Test fun appTimerWarnsLimitsAndSnoozes() {
        val game = "com.example.game"
        val s = connect()
        val now = System.currentTimeMillis()
        Db.get(app).write { Timers.save(it, PolicyRepo.Timer(PolicyRepo.TIMER_APP, game, 6), now) }
        open(s, game)
        // After 75 s of a 6-minute limit, under five minutes remain, so the warning is posted with
        // the tag app:<package> and ID_TIMER.
        stay(75_000)
        val warning = shadowOf(app.getSystemService(NotificationManager::class.java))
            .getNotification("app:$game", Notifier.ID_TIMER)
        val tap = shadowOf(warning.contentIntent).savedIntent
        assertEquals(AppDetailActivity::class.java.name, tap.component!!.className)
        assertEquals(game, tap.getStringExtra("pkg"))

        // 75 s + 300 s = 375 s passes the 360 s limit, so the limit screen opens with one snooze
        // left.
        stay(300_000)
        val limit = started()!!
        assertEquals("app_limit", limit.getStringExtra("mode"))
        assertEquals(1, limit.getIntExtra("snoozes", -1))
        val screen = Robolectric.buildActivity(InterruptActivity::class.java, limit).setup()
        idle(10_000)
        screen.get().findViewById<Button>(R.id.secondary).performClick()
        StartApp.settle()
        assertEquals(1, Db.get(app).read { PolicyRepo.timerDay(it, UsageRepo.today(it), "app", game) }!!.snoozes)

        stay(240_000)
        assertEquals(null, started())
        // The 240 s after the snooze bring nothing. 75 s more bring the screen back with snoozes
        // at 0, and its secondary button is hidden.
        stay(75_000)
        val again = started()!!
        assertEquals(0, again.getIntExtra("snoozes", -1))
        val last = Robolectric.buildActivity(InterruptActivity::class.java, again).setup().get()
        assertEquals(View.GONE, last.findViewById<Button>(R.id.secondary).visibility)
    }
}
