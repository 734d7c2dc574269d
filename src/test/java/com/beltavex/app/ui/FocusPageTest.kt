/*
 * Drives the Focus tab of MainActivity through its views, then reads each setting back from what
 * enforcement reads: FocusController, Bedtime, Prefs, Alarms and PolicyRepo. open() clears
 * schedules and sessions, installs a labelled YouTube package and opens the tab. The helpers
 * always act on top(), which is the last showing dialog or else the activity window. So a click
 * opens a dialog, and the next call works inside it until a button closes it. shots() takes
 * screenshots of the page in steps down its scroll view.
 */
package com.beltavex.app.ui

import android.app.AlertDialog
import android.app.Dialog
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.format.DateFormat
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import com.beltavex.app.MainActivity
import com.beltavex.app.Prefs
import com.beltavex.app.R
import com.beltavex.app.StartApp
import com.beltavex.app.config.ActiveConfig
import com.beltavex.app.core.EnforcementPolicy
import com.beltavex.app.core.Formats
import com.beltavex.app.data.Db
import com.beltavex.app.data.Kv
import com.beltavex.app.data.PolicyRepo
import com.beltavex.app.enforce.Bedtime
import com.beltavex.app.enforce.FocusController
import com.beltavex.app.notify.Alarms
import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.ShadowDialog

/** The Focus tab driven through its views; each setting is read back where enforcement reads it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
class FocusPageTest {
    /**
     * A fixed 360x800 dp xxhdpi screen, so scroll offsets in shots() are in known pixels.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)
    private lateinit var main: ActivityController<MainActivity>

    @Before fun open() {
        // The database outlives a test: start without schedules or sessions.
        Db.get(app).write { db ->
            db.execSQL("DELETE FROM focus_schedule")
            db.execSQL("DELETE FROM focus_session")
            Kv.delete(db, "focus.active")
            Kv.put(db, Kv.ONBOARDING_DONE, "1")
        }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            // An installed package with the label YouTube, so the apps pickers have one installed
            // app to list by name.
            packageName = "com.google.android.youtube"
            applicationInfo = ApplicationInfo().apply { packageName = "com.google.android.youtube"; nonLocalizedLabel = "YouTube" }
        })
        main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("tab", "focus")).setup()
        StartApp.settle()
    }

    /**
     * Takes the latest dialog that is still showing, so a dialog that was dismissed no longer
     * counts as top().
     */
    private fun dialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }
    private fun top(): View = dialog()?.window?.decorView ?: main.get().window.decorView

    private fun find(text: String, v: View = top()): TextView? = when {
        // Views that are not shown are skipped, so text hidden behind a collapsed section or a
        // closed dialog never matches.
        !v.isShown -> null
        v is TextView -> v.takeIf { it.text.toString() == text }
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(text, v.getChildAt(it)) }
        else -> null
    }

    private fun click(text: String) {
        var v: View = find(text) ?: error("no \"$text\"")
        // Same upward walk as in the other tests: the text must sit inside a clickable ancestor.
        while (!v.isClickable) v = v.parent as View
        v.performClick()
        StartApp.settle()
    }

    /** The row_rule switch on the row titled [title]. */
    private fun switchOf(title: String): Switch {
        var v: View = find(title)!!
        while (v.findViewById<Switch>(R.id.rule_switch) == null) v = v.parent as View
        return v.findViewById(R.id.rule_switch)
    }

    private fun press(which: Int) {
        (dialog() as AlertDialog).getButton(which).performClick()
        StartApp.settle()
    }

    /** Taps list items of the open choice dialog. */
    private fun tap(vararg items: Int) {
        val list = (dialog() as AlertDialog).listView
        // performItemClick on the list view, so multi-choice items toggle just as a user's tap
        // would.
        for (i in items) list.performItemClick(null, i, i.toLong())
        StartApp.settle()
    }

    private fun time(min: Int) {
        (dialog() as TimePickerDialog).updateTime(min / 60, min % 60)
        press(BUTTON_POSITIVE)
    }

    /** Minute of day [shift] minutes from now, on the clock the page and enforcement read. */
    private fun wallMin(shift: Int): Int =
        Instant.ofEpochMilli(System.currentTimeMillis()).atZone(ZoneId.systemDefault()).toLocalTime()
            .let { Math.floorMod(it.hour * 60 + it.minute + shift, 1440) }

    private fun bedtimeNow() = Bedtime.state(app, System.currentTimeMillis(), SystemClock.elapsedRealtime())

    /** Pictures of the whole page, one screen at a time. */
    private fun shots(name: String) {
        val container = main.get().findViewById<ViewGroup>(R.id.page_container)
        val scroll = (0 until container.childCount).map { container.getChildAt(it) }
            .first { it.visibility == View.VISIBLE } as ScrollView
        var i = 0
        do {
            scroll.scrollTo(0, i * 2000)
            StartApp.show("$name-$i", main.get().window.decorView)
        } while (scroll.getChildAt(0).height > i++ * 2000 + scroll.height)
    }

    @Test fun focusSessionStartsRunsBreaksAndEndsAfterTheWait() {
        click("45 min")
        // Settings are read back from a fresh FocusController.Settings, so the click must have
        // saved them rather than only changed the view.
        assertEquals(45, FocusController.Settings(app).defaultMin)
        // Of the apps the phone lacks, only one chosen earlier is offered, by the config's name.
        FocusController.Settings(app).apps = setOf("com.instagram.android")
        click("What focus pauses")
        val list = (dialog() as AlertDialog).listView
        val names = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        // Only these two names are checked, in this order; other entries may sit between them.
        assertEquals(names.toString(), listOf("Instagram", "YouTube"), names.filter { it in setOf("Instagram", "YouTube") })
        // No dot in any entry means no raw package name is shown.
        assertTrue(names.toString(), names.none { '.' in it })
        tap(names.indexOf("YouTube"))
        press(BUTTON_POSITIVE)
        val apps = FocusController.Settings(app).apps!!
        assertEquals(setOf("com.instagram.android", "com.google.android.youtube"), apps)

        click("Until \u2026")
        // The end time is 91 minutes ahead but truncated to the minute. So the planned length
        // asserted below lies between 90 and 91 minutes, in seconds.
        time(LocalTime.now().plusMinutes(91).let { it.hour * 60 + it.minute })
        click("Start focus")
        val a = FocusController.refresh(app)!!
        assertEquals(apps, a.apps.toSet())
        val planned = Db.get(app).read { PolicyRepo.session(it, a.id) }!!.plannedS
        assertTrue("$planned", planned in 90 * 60L..91 * 60L)
        assertNotNull(find("Pausing ${apps.size} apps"))

        click("Take a 5-min break")
        // After one break, none are left and the break button disappears.
        assertEquals(0, FocusController.refresh(app)!!.breaksLeft)
        assertNull(find("Take a 5-min break"))
        shots("focus-running")

        // The notification's end link: End waits END_FOCUS_CONFIRM_S.
        main.newIntent(Intent(app, MainActivity::class.java).putExtra("endFocus", true))
        StartApp.settle()
        // Opened through the endFocus intent. End starts disabled, with the countdown in its
        // label.
        val end = (dialog() as AlertDialog).getButton(BUTTON_POSITIVE)
        assertEquals("End focus (10)", end.text.toString())
        assertFalse(end.isEnabled)
        StartApp.show("focus-end-confirm", dialog()!!.window!!.decorView)
        // Advancing the main looper by END_FOCUS_CONFIRM_S seconds is what enables End.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(EnforcementPolicy.END_FOCUS_CONFIRM_S.toLong()))
        assertTrue(end.isEnabled)
        press(BUTTON_POSITIVE)
        // No active session after End, so refresh returns null and the start button returns.
        assertNull(FocusController.refresh(app))
        assertNotNull(find("Start focus"))
    }

    @Test fun scheduleIsAddedStartsFocusInItsWindowTurnsOffAndIsDeleted() {
        // The window runs from an hour ago to an hour ahead, so the schedule is active at once.
        val (start, end) = wallMin(-60) to wallMin(60)
        click("Add a schedule")
        find("Focus time")!!.let { (it as EditText).setText("Deep work") }
        click("Days")
        // Items 5 and 6 are ticked, and the stored mask 127 has all seven day bits set.
        tap(5, 6)
        press(BUTTON_POSITIVE)
        click("Starts"); time(start)
        click("Ends"); time(end)
        // Ticking Do Not Disturb is what makes zen(app).configured true below.
        click("Do Not Disturb")
        StartApp.show("focus-schedule-editor", dialog()!!.window!!.decorView)
        press(BUTTON_POSITIVE)

        val s = Db.get(app).read { PolicyRepo.schedules(it) }.single()
        assertEquals(listOf("Deep work", 127, start, end, true, true),
            listOf(s.name, s.days, s.startMin, s.endMin, s.dnd, s.enabled))
        // The session that refresh finds was started by the schedule, not by hand, as how and
        // scheduleId show.
        val a = FocusController.refresh(app)!!
        val session = Db.get(app).read { PolicyRepo.session(it, a.id) }!!
        assertEquals(PolicyRepo.HOW_SCHEDULE to s.id, session.how to session.scheduleId)
        assertTrue(FocusController.zen(app).configured)
        shots("focus-schedule")

        switchOf("Deep work").performClick()
        StartApp.settle()
        // The switch turns the schedule off but keeps it; the row's dialog and its neutral button
        // delete it.
        assertFalse(Db.get(app).read { PolicyRepo.schedule(it, s.id) }!!.enabled)
        click("Deep work")
        press(BUTTON_NEUTRAL)
        assertTrue(Db.get(app).read { PolicyRepo.schedules(it) }.isEmpty())
    }

    @Test fun bedtimeSettingsReachBedtimeState() {
        val end = wallMin(60)
        // Bedtime is turned on first; its window, like the schedule's, includes now.
        click("Pause apps at bedtime")
        click("Starts"); time(wallMin(-60))
        click("Ends"); time(end)
        click("Apps it pauses")
        val list = (dialog() as AlertDialog).listView
        val kept = list.adapter.getItem(0).toString()
        // Toggles every item except the first, and the assertion expects only the first to stay
        // chosen.
        tap(*(1 until list.adapter.count).toList().toIntArray())
        press(BUTTON_POSITIVE)
        assertEquals(setOf(kept), prefs.sleepApps)
        click("Their sites in browsers")
        assertFalse(prefs.sleepBlockBrowsers)
        click("Do Not Disturb at bedtime")
        click("Grayscale screen")
        val sleep = Bedtime.Settings(app)
        assertTrue(sleep.dnd && sleep.grayscale)
        click("Allow a short unlock")

        val state = bedtimeNow()!!
        // The dialog lists names but the state holds keys, so the kept name is mapped back through
        // trackedNames.
        assertEquals(ActiveConfig.current().trackedNames.filterValues { it == kept }.keys, state.apps)
        assertTrue(state.unlockAllowed)
        // With the window around now, bedtime is pausing apps at once.
        assertTrue(Bedtime.isPausing(app))
        click("Strict bedtime")
        assertFalse(bedtimeNow()!!.unlockAllowed)
        // The banner formats the end minute in the device's 12- or 24-hour style.
        val banner = main.get().getString(R.string.focus_bedtime_banner,
            Formats.clockShort(end, DateFormat.is24HourFormat(app)))
        assertNotNull(find(banner))
        shots("focus-bedtime")
    }

    @Test fun blockingSwitchesAreWhatEnforcementReads() {
        // Rules come from the active config. YouTube is installed and shows its subtitle;
        // Instagram is not and shows "Not installed".
        val youtube = ActiveConfig.current().rules.first { it.key == "youtube" }
        val instagram = ActiveConfig.current().rules.first { it.key == "instagram" }
        assertNotNull(find(youtube.subtitle))
        assertNotNull(find(instagram.title))
        assertNotNull(find("Not installed on this phone"))
        switchOf(youtube.title).performClick()
        assertFalse(prefs.isEnabled(youtube))

        click("Block adult sites")
        click("Mindful pause")
        click("Pause length"); tap(2)
        click("Break reminder"); tap(0)
        click("Social daily limit"); tap(2)
        click("Allow a limit snooze")
        assertEquals(listOf(false, false, 10, 0, 30),
            listOf(prefs.blockAdult, prefs.mindfulPause, prefs.pauseSeconds, prefs.breakReminderMin, prefs.dailyLimitMin))
        // With the snooze toggled, socialSnoozesPerDay gives 0.
        assertEquals(0, EnforcementPolicy.socialSnoozesPerDay(prefs.allowLimitSnooze))
        shots("focus-blocking")
    }

    @Test fun windDownMorningDndAccessAndTile() {
        click("Wind-down reminder"); tap(1)
        // Item 1 of the wind-down choices stores 15 minutes.
        assertEquals(15, Alarms.Settings(app).winddownMin)
        assertNotNull(find("15 min before"))
        click("Morning summary")
        assertFalse(Alarms.Settings(app).morningSummary)

        click("Do Not Disturb during focus")
        assertTrue(FocusController.Settings(app).dnd)
        assertNotNull(find("Needs access"))
        click("Fix")
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
            shadowOf(main.get()).nextStartedActivity.action)
        // Access is granted behind the page's back; after pause and resume the page rechecks it
        // and drops "Needs access".
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(true)
        main.pause().resume()
        StartApp.settle()
        assertNull(find("Needs access"))

        click("Add the Focus tile")
        assertNotNull(find(main.get().getString(R.string.focus_tile_howto)))
    }
}
