/*
 * Drives focus sessions end to end under Robolectric with the enforcement harness from
 * BlockerServiceTest, which fresh() resets before each test and disconnect() tears down after. One
 * test sets a chosen app, starts a 25-minute session through FocusController and opens that app
 * through the connected service. It then reads the interrupt screen's mode and break count, takes
 * a break and ends the session from the screen. The other starts a session from the quick settings
 * tile, checks the stored origin and the tile's state, and refuses to end it while locked. Its
 * exact FOCUS_END alarm then finishes the session and replaces the ongoing notification with the
 * done one.
 */
package com.beltavex.app.enforce

import android.app.AlarmManager
import android.app.NotificationManager
import android.service.quicksettings.Tile
import android.widget.Button
import com.beltavex.app.InterruptActivity
import com.beltavex.app.R
import com.beltavex.app.StartApp
import com.beltavex.app.data.Db
import com.beltavex.app.data.PolicyRepo
import com.beltavex.app.enforce.BlockerServiceTest.Companion.app
import com.beltavex.app.enforce.BlockerServiceTest.Companion.connect
import com.beltavex.app.enforce.BlockerServiceTest.Companion.idle
import com.beltavex.app.enforce.BlockerServiceTest.Companion.open
import com.beltavex.app.enforce.BlockerServiceTest.Companion.started
import com.beltavex.app.enforce.BlockerServiceTest.Companion.stay
import com.beltavex.app.notify.Alarms
import com.beltavex.app.notify.Notifier
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowToast

/** Focus sessions: the chosen apps interrupted, a break, the end from the screen or the alarm, the tile. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FocusTest {
    private val game = "com.example.game"
    /**
     * A getter, so each read takes a new shadow of the notification manager rather than one
     * captured when the test object was built.
     */
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before fun setUp() = BlockerServiceTest.fresh()
    @After fun tearDown() = BlockerServiceTest.disconnect()

    /**
     * Takes the launch intent that started() returns, which must be present, and checks its mode
     * and breaks extras. The default of -1 makes a missing breaks extra fail. It then builds and
     * sets up InterruptActivity from that same intent.
     */
    private fun screen(mode: String, breaks: Int): InterruptActivity {
        val i = started()!!
        assertEquals(mode, i.getStringExtra("mode"))
        assertEquals(breaks, i.getIntExtra("breaks", -1))
        return Robolectric.buildActivity(InterruptActivity::class.java, i).setup().get()
    }

    @Test fun chosenAppsInterruptedWithABreakThenEndedFromTheScreen() {
        FocusController.Settings(app).apps = setOf(game)
        val s = connect()
        FocusController.start(app, 25)
        StartApp.settle()
        assertNotNull(nm.getNotification(Notifier.ID_FOCUS))
        open(s, game)
        val first = screen("focus", 1)
        StartApp.show("interrupt-focus", first.window.decorView)
        first.findViewById<Button>(R.id.secondary).performClick() // a five-minute break
        StartApp.settle()
        // Timeline after the break: one minute in the game brings no screen. A further 4 min 15 s,
        // 5 min 15 s in all, is past the five-minute break, so the screen returns with no breaks
        // left.
        stay(60_000)
        assertNull(started())
        stay(4 * 60_000L + 15_000)
        val end = screen("focus", 0).findViewById<Button>(R.id.tertiary)
        end.performClick()
        // Ending takes two clicks of the tertiary button with 10 s of idle between them, and the
        // session is checked as gone only after the second.
        idle(10_000)
        end.performClick()
        StartApp.settle()
        assertNull(FocusController.refresh(app))
        assertNull(nm.getNotification(Notifier.ID_FOCUS))
    }

    @Test fun tileStartsItShowsItAndTheAlarmEndsIt() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val tile = Robolectric.buildService(FocusTileService::class.java).create().get()
        tile.onClick()
        StartApp.settle()
        val active = FocusController.refresh(app)!!
        assertEquals(PolicyRepo.HOW_TILE, Db.get(app).read { PolicyRepo.session(it, active.id) }!!.how)
        tile.onStartListening()
        StartApp.settle()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        assertTrue(tile.qsTile.subtitle.toString().startsWith("Until"))
        // Running: ending goes through the app's confirmation, which needs the phone unlocked.
        shadowOf(tile).setLocked(true)
        tile.onClick()
        StartApp.settle()
        assertEquals(app.getString(R.string.enforce_toast_locked), ShadowToast.getTextOfLatestToast())

        // The tile session's time is idled away. The FOCUS_END alarm is then found by the code
        // saved in its PendingIntent and fired by hand through the shadow.
        idle(25 * 60_000L)
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        val end = am.scheduledAlarms.first { shadowOf(it.operation).savedIntent.getIntExtra(Alarms.EXTRA_CODE, 0) == Alarms.FOCUS_END }
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, end.windowLengthMs)
        am.fireAlarm(end)
        StartApp.settle()
        assertNull(FocusController.refresh(app))
        assertNotNull(nm.getNotification(Notifier.ID_FOCUS_DONE))
        assertNull(nm.getNotification(Notifier.ID_FOCUS))
        tile.onStartListening()
        StartApp.settle()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
    }
}
