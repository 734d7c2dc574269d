/*
 * Drives the "you" tab of MainActivity under Robolectric. Each test starts from
 * WeekPageTest.fresh() and opens the activity with the tab extra. It then taps rows and buttons,
 * answers the dialogs they raise, and checks what landed in Prefs, Alarms.Settings, the shadow
 * AlarmManager, started intents, shared preferences and the day table. Every private helper reads
 * the activity that open() stores, so open() must run before any of them.
 */
package com.beltavex.app.ui

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.text.format.DateFormat
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.beltavex.app.MainActivity
import com.beltavex.app.Prefs
import com.beltavex.app.R
import com.beltavex.app.StartApp
import com.beltavex.app.StartApp.Companion.settle
import com.beltavex.app.core.Formats
import com.beltavex.app.data.Db
import com.beltavex.app.notify.Alarms
import com.beltavex.app.ui.WeekPageTest.Companion.app
import com.beltavex.app.ui.WeekPageTest.Companion.day
import com.beltavex.app.ui.WeekPageTest.Companion.find
import com.beltavex.app.ui.WeekPageTest.Companion.s
import com.beltavex.app.ui.WeekPageTest.Companion.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId

/**
 * The qualifiers give every run the same 360 by 800 dp xxhdpi screen, both for layout and for the
 * screenshot the first test takes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
class YouPageTest {

    /**
     * Set only by open(); reading it any earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var a: MainActivity

    @Before fun setUp() = WeekPageTest.fresh()

    private fun open() {
        // The "tab" extra set to "you" selects this page, and get() hands back the built activity.
        a = WeekPageTest.open(Intent(app, MainActivity::class.java).putExtra("tab", "you")).get()
    }

    /** Taps the row titled [title]. */
    private fun row(title: String) {
        (find(a, TextView::class.java, title).parent.parent as View).performClick()
        // The clickable row sits two levels above its title TextView, so a change in that nesting
        // breaks every row tap.
        settle()
    }

    /**
     * The cast also covers the report-time TimePickerDialog, which is a subclass of AlertDialog.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private fun ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
    }

    /**
     * Robolectric removes each intent it returns, so successive calls see started activities in
     * launch order.
     */
    private fun started() = shadowOf(a).nextStartedActivity

    @Test fun goalRowsAndSuggestedGoals() {
        // The suggestion works from these fourteen seeded days, and the later checks expect goals
        // under 10,800 s and 80 pickups.
        for (ago in 1..14) day(ago, 7200, unlocks = 50)
        open()
        WeekPageTest.shot("you", a)
        row(s(R.string.you_goal_screen))
        // Item 0 of the screen goal list must save 3600 s, and item 1 of the social list must save
        // 15 minutes.
        shadowOf(dialog()).clickOnItem(0)
        assertEquals(3600L, Prefs(app).goalScreenS)
        row(s(R.string.you_goal_social))
        shadowOf(dialog()).clickOnItem(1)
        assertEquals(15, Prefs(app).dailyLimitMin)
        assertTrue(Formats.duration(3600) in texts(a))

        find(a, Button::class.java, s(R.string.you_suggest_goals)).performClick()
        settle()
        val offer = shadowOf(dialog()).message.toString()
        assertTrue(offer, offer.startsWith("Based on your recent days"))
        ok()
        val prefs = Prefs(app)
        // This is read after OK, so the offered text must match exactly the values that were
        // saved.
        assertEquals(s(R.string.you_suggest_text, Formats.duration(prefs.goalScreenS), prefs.goalUnlocks), offer)
        assertTrue(prefs.goalScreenS < 10_800 && prefs.goalUnlocks < 80)
        assertTrue(s(R.string.you_goal_pickups_value, prefs.goalUnlocks) in texts(a))
    }

    @Test fun weeklyReportOnOffDayAndTimeRearmTheAlarm() {
        open()
        val settings = Alarms.Settings(app)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // The first tap switches the weekly report off, and the second turns it back on.
        row(s(R.string.you_report_on))
        assertFalse(settings.reportOn)
        row(s(R.string.you_report_on))
        row(s(R.string.you_report_day))
        // Item 0 is Monday, as the later reportDay 0 and "Monday" label checks show.
        shadowOf(dialog()).clickOnItem(0)
        row(s(R.string.you_report_time))
        (dialog() as TimePickerDialog).updateTime(7, 30)
        // A time is stored as minutes after midnight: 7 × 60 + 30 = 450.
        ok()
        assertEquals(listOf(true, 0, 450), listOf(settings.reportOn, settings.reportDay, settings.reportMin))
        assertTrue(s(R.string.you_report_arrives, "Monday ${Formats.clockShort(450, DateFormat.is24HourFormat(app))}") in texts(a))
        // The re-armed alarm must fall on a Monday (java.time dayOfWeek 1) at 7:30 local time.
        assertTrue(alarms.scheduledAlarms.any {
            Instant.ofEpochMilli(it.triggerAtTime).atZone(ZoneId.systemDefault()).let { t ->
                t.dayOfWeek.value == 1 && t.toLocalTime() == LocalTime.of(7, 30) } })
    }

    @Test fun permissionRowsFixOpenTheExplainersAndScreens() {
        open()
        fun fix(title: String) {
            // This presses the row's one visible Button; single() fails the test if none or
            // several are shown.
            val row = find(a, TextView::class.java, title).parent.parent as View
            StartApp.views(row).filterIsInstance<Button>().single { it.isShown }.performClick()
            settle()
        }
        fix(s(R.string.perm_listener))
        // Index 1 of the dialog's texts holds the explainer body.
        assertEquals(s(R.string.perm_listener_explainer), StartApp.texts(dialog().window!!.decorView)[1])
        ok()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS, started().action)
        fix(s(R.string.perm_dnd))
        // The do-not-disturb fix opens its settings screen with no dialog to confirm first.
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, started().action)
    }

    @Test fun privacyAutoUpdateDeleteStatsAndAbout() {
        for (ago in 1..3) day(ago, 7200)
        open()
        val shown = texts(a)
        for (line in listOf(s(R.string.you_privacy_summary), s(R.string.you_version, "2.1"), s(R.string.you_rules_builtin)))
            assertTrue(line, line in shown)
        row(s(R.string.you_auto_rules))
        // getBoolean defaults to true here, so only a stored false passes.
        assertFalse(app.getSharedPreferences("noscroll", Context.MODE_PRIVATE).getBoolean(YouPage.KEY_RULES_AUTO_UPDATE, true))
        row(s(R.string.you_privacy_policy))
        // The path is the privacy page that StubServer also serves.
        assertTrue(started().dataString!!.endsWith("/noscroll/privacy"))
        row(s(R.string.you_how))
        assertEquals(s(R.string.you_how_text), shadowOf(dialog()).message.toString())
        row(s(R.string.you_contact))
        assertEquals(Intent.ACTION_VIEW, started().action)

        find(a, Button::class.java, s(R.string.you_delete_stats)).performClick()
        ok()
        assertEquals(s(R.string.you_stats_deleted), ShadowToast.getTextOfLatestToast())
        assertEquals(0L, Db.get(app).read { it.compileStatement("SELECT COUNT(*) FROM day").simpleQueryForLong() })
    }
}
