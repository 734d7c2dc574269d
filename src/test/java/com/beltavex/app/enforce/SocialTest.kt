/*
 * Runs one continuous session in a social app under a 20-minute daily limit, using the
 * BlockerServiceTest harness. Opening the app brings the pause screen, whose open button starts
 * disabled and is clicked after 5 s of idle. Each later interrupt is read from the next launch
 * intent, in order.
 */
package com.beltavex.app.enforce

import android.content.Intent
import android.widget.Button
import com.beltavex.app.InterruptActivity
import com.beltavex.app.Prefs
import com.beltavex.app.R
import com.beltavex.app.StartApp
import com.beltavex.app.enforce.BlockerServiceTest.Companion.app
import com.beltavex.app.enforce.BlockerServiceTest.Companion.connect
import com.beltavex.app.enforce.BlockerServiceTest.Companion.idle
import com.beltavex.app.enforce.BlockerServiceTest.Companion.open
import com.beltavex.app.enforce.BlockerServiceTest.Companion.started
import com.beltavex.app.enforce.BlockerServiceTest.Companion.stay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Twenty minutes in a social app: the mindful pause, the break reminder, the daily social limit. */
@RunWith(RobolectricTestRunner::class)
class SocialTest {
    @Before fun setUp() = BlockerServiceTest.fresh()
    @After fun tearDown() = BlockerServiceTest.disconnect()

    /**
     * Builds the interrupt screen from the launch intent and returns its secondary button. On the
     * pause screen that is the open action, and on the break screen it is keep going.
     */
    private fun secondary(i: Intent) = Robolectric.buildActivity(InterruptActivity::class.java, i).setup().get()
        .findViewById<Button>(R.id.secondary)

    @Test fun pauseThenBreakThenDailyLimit() {
        Prefs(app).dailyLimitMin = 20
        val s = connect()
        open(s, "com.instagram.android")
        val pause = started()!!
        assertEquals("pause", pause.getStringExtra("mode"))
        val openApp = secondary(pause)
        assertFalse(openApp.isEnabled)
        idle(5000)
        openApp.performClick() // the pass: no pause again while it runs
        StartApp.settle()
        stay(60_000)
        assertEquals(null, started())
        stay(14 * 60_000L)
        val brk = started()!!
        assertEquals("break", brk.getStringExtra("mode"))
        secondary(brk).performClick() // keep going
        StartApp.settle()
        stay(4 * 60_000L)
        assertEquals(null, started())
        // Time counted from the pass is 60 s + 14 min + 4 min + 75 s = 1215 s. That is just past
        // the 1200 s that dailyLimitMin = 20 allows, so the limit screen reports used_s of at
        // least 1200.
        stay(75_000)
        val limit = started()!!
        assertEquals("limit", limit.getStringExtra("mode"))
        assertTrue(limit.getLongExtra("used_s", 0) >= 1200)
        assertEquals(1, limit.getIntExtra("snoozes", -1))
    }
}
