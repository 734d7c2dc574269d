/*
 * Checks that focus and bedtime switch their automatic Do Not Disturb rules on and off, with
 * notification policy access granted in setUp. Each rule's id is read from Kv under
 * zen_rule_<kind>, and its condition state comes from NotificationManager. Bedtime is set to a
 * window around the current time and later switched off. The EDGE alarm broadcast is then sent
 * straight to AlarmReceiver so the rule follows.
 */
package com.beltavex.app.enforce

import android.app.NotificationManager
import android.content.Intent
import android.service.notification.Condition
import com.beltavex.app.Prefs
import com.beltavex.app.StartApp
import com.beltavex.app.data.Kv
import com.beltavex.app.enforce.BlockerServiceTest.Companion.app
import com.beltavex.app.notify.AlarmReceiver
import com.beltavex.app.notify.Alarms
import java.time.LocalTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Do Not Disturb and grayscale follow focus and bedtime through the app's own automatic rules. */
@RunWith(RobolectricTestRunner::class)
class ZenTest {
    private val nm get() = app.getSystemService(NotificationManager::class.java)

    @Before fun setUp() {
        BlockerServiceTest.fresh()
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
    }
    @After fun tearDown() = BlockerServiceTest.disconnect()

    /**
     * Fails at the !! if no rule id has been stored for that kind.
     */
    private fun state(kind: String) = nm.getAutomaticZenRuleState(Kv.get(app, "zen_rule_$kind")!!)

    @Test fun focusWithDndTurnsItsRuleOnThenOff() {
        FocusController.Settings(app).dnd = true
        FocusController.start(app, 25)
        StartApp.settle()
        assertEquals(Condition.STATE_TRUE, state("focus"))
        FocusController.end(app)
        StartApp.settle()
        assertEquals(Condition.STATE_FALSE, state("focus"))
    }

    @Test fun bedtimeWithDndAndGrayscaleOnInItsWindowOffWhenDisarmed() {
        Prefs(app).run {
            val now = LocalTime.now().let { it.hour * 60 + it.minute }
            // floorMod keeps both edges in 0..1439 across midnight. At 00:30 (now = 30) the window
            // is 1410 to 90, that is 23:30 to 01:30.
            sleepStart = Math.floorMod(now - 60, 1440); sleepEnd = Math.floorMod(now + 60, 1440); sleepEnabled = true
        }
        Bedtime.Settings(app).run { dnd = true; grayscale = true }
        StartApp.settle()
        assertEquals(Condition.STATE_TRUE, state("bedtime"))
        val rule = nm.getAutomaticZenRule(Kv.get(app, "zen_rule_bedtime"))
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, rule.interruptionFilter)
        assertTrue(rule.deviceEffects!!.shouldDisplayGrayscale())
        // Bedtime switched off; the window-edge alarm resyncs.
        Prefs(app).sleepEnabled = false
        // The broadcast names AlarmReceiver explicitly and carries EDGE as its code, the code the
        // window-edge alarm carries.
        app.sendBroadcast(Intent(app, AlarmReceiver::class.java).setAction("com.beltavex.app.notify.ALARM")
            .putExtra(Alarms.EXTRA_CODE, Alarms.EDGE))
        StartApp.settle()
        assertEquals(Condition.STATE_FALSE, state("bedtime"))
    }
}
