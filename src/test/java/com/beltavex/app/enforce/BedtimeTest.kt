/*
 * Drives bedtime on a Robolectric device through BlockerServiceTest's helpers. A nightly window
 * set relative to the current time pauses the chosen app and its site in the browser. The
 * interrupt's unlock button starts disabled and then grants a timed pass. The wind-down notice's
 * start-now action starts bedtime only when the coming window is close.
 */
package com.beltavex.app.enforce

import android.accessibilityservice.AccessibilityService
import android.app.NotificationManager
import android.content.Intent
import android.os.SystemClock
import android.widget.Button
import com.beltavex.app.InterruptActivity
import com.beltavex.app.Prefs
import com.beltavex.app.R
import com.beltavex.app.StartApp
import com.beltavex.app.enforce.BlockerServiceTest.Companion.CHROME
import com.beltavex.app.enforce.BlockerServiceTest.Companion.app
import com.beltavex.app.enforce.BlockerServiceTest.Companion.connect
import com.beltavex.app.enforce.BlockerServiceTest.Companion.idle
import com.beltavex.app.enforce.BlockerServiceTest.Companion.open
import com.beltavex.app.enforce.BlockerServiceTest.Companion.page
import com.beltavex.app.enforce.BlockerServiceTest.Companion.show
import com.beltavex.app.enforce.BlockerServiceTest.Companion.started
import com.beltavex.app.enforce.BlockerServiceTest.Companion.stay
import com.beltavex.app.notify.AlarmReceiver
import com.beltavex.app.notify.Alarms
import com.beltavex.app.notify.Notifier
import com.beltavex.app.stubs.ShadowNodeQueries
import java.time.LocalTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Bedtime: the chosen apps and their sites paused in the window, the delayed unlock, "start now". */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNodeQueries::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BedtimeTest {
    private val ig = "com.instagram.android"

    /**
     * Each test starts from a fresh process state and drains the enforcement worker when it ends.
     */
    @Before fun setUp() = BlockerServiceTest.fresh()
    @After fun tearDown() = BlockerServiceTest.disconnect()

    /** A nightly window from [fromMin] to [toMin] minutes away from now, for Instagram. */
    private fun window(fromMin: Int, toMin: Int) = Prefs(app).run {
        // Minutes since local midnight. floorMod wraps the window across midnight, so at 00:30 a
        // start 60 minutes back becomes 1410.
        val now = LocalTime.now().let { it.hour * 60 + it.minute }
        sleepEnabled = true
        sleepStart = Math.floorMod(now + fromMin, 1440)
        sleepEnd = Math.floorMod(now + toMin, 1440)
        sleepApps = setOf("Instagram")
    }

    @Test fun chosenAppAndItsSiteArePausedWithADelayedUnlock() {
        // From an hour back to an hour ahead, so the window is in force now.
        window(-60, 60)
        Prefs(app).run { sleepAllowUnlock = true; mindfulPause = false }
        // The chosen app name resolves to its package in the bedtime state.
        assertEquals(setOf(ig), Bedtime.state(app, System.currentTimeMillis(), SystemClock.elapsedRealtime())!!.apps)
        val s = connect()
        open(s, ig)
        val night = started()!!
        assertEquals("bedtime", night.getStringExtra("mode"))
        val screen = Robolectric.buildActivity(InterruptActivity::class.java, night).setup().get()
        StartApp.show("interrupt-bedtime", screen.window.decorView)
        val unlock = screen.findViewById<Button>(R.id.secondary)
        // The unlock starts disabled, and the test waits 30 s before clicking it.
        assertFalse(unlock.isEnabled)
        idle(30_000)
        unlock.performClick() // five minutes' pass
        StartApp.settle()
        // Four minutes in 15 s ticks bring no interrupt. 75 s more makes 5 minutes 15 s in all,
        // past the pass, and the interrupt returns.
        stay(4 * 60_000L)
        assertNull(started())
        stay(75_000)
        assertEquals("bedtime", started()!!.getStringExtra("mode"))

        // The app's site in the browser is stepped back from, and the interrupt names the browser
        // package and the app.
        s.show(page("https://www.instagram.com/reels"))
        idle(100)
        assertEquals(AccessibilityService.GLOBAL_ACTION_BACK, shadowOf(s).globalActionsPerformed.last())
        val site = started()!!
        assertEquals(CHROME, site.getStringExtra("pkg"))
        assertEquals("Instagram", site.getStringExtra("name"))
    }

    @Test fun windDownStartNowStartsItEarlyOnlyWithinTheLead() {
        // The window starts in 20 minutes and wind-down is 30 minutes, so bedtime is not yet in
        // force.
        window(20, 80)
        Alarms.Settings(app).winddownMin = 30
        assertNull(Bedtime.state(app, System.currentTimeMillis(), SystemClock.elapsedRealtime()))
        // The alarm broadcast makes the receiver post the wind-down notice with one action.
        app.sendBroadcast(Intent(app, AlarmReceiver::class.java).setAction("com.beltavex.app.notify.ALARM")
            .putExtra(Alarms.EXTRA_CODE, 2002))
        StartApp.settle()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val startNow = nm.getNotification(Notifier.ID_WIND_DOWN).actions.single().actionIntent
        // The notice never expires: tapped when the coming window is two hours off, it starts nothing.
        window(120, 180)
        startNow.send()
        StartApp.settle()
        assertFalse(Bedtime.isActive(app))
        // 20 minutes off is within the 30-minute lead, so the same intent now starts bedtime and
        // clears the notice.
        window(20, 80)
        startNow.send()
        StartApp.settle()
        assertNull(nm.getNotification(Notifier.ID_WIND_DOWN))
        val state = Bedtime.state(app, System.currentTimeMillis(), SystemClock.elapsedRealtime())!!
        // Bedtime runs to the window's end, about 80 minutes out, not just to its start; 79 leaves
        // room for the truncated minute.
        assertTrue(state.untilWall > System.currentTimeMillis() + 79 * 60_000L)
        assertTrue(Bedtime.isActive(app))
    }
}
