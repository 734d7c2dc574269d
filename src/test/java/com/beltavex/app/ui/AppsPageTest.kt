/*
 * Drives the Apps tab of MainActivity under Robolectric, seeding the database directly and reading
 * results back from the screen or through PolicyRepo. The companion holds the fixtures. clear()
 * empties usage and timers and marks onboarding done before every test. use() and Timers.save
 * write rows, and pausing and resuming the activity makes the page show them. find, tap, flip,
 * pick and press walk the view tree or the latest AlertDialog, and each ends with
 * StartApp.settle() before anything is read back.
 */
package com.beltavex.app.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import com.beltavex.app.MainActivity
import com.beltavex.app.R
import com.beltavex.app.StartApp
import com.beltavex.app.data.Db
import com.beltavex.app.data.Kv
import com.beltavex.app.data.PolicyRepo
import com.beltavex.app.data.UsageRepo
import com.beltavex.app.enforce.Timers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppsPageTest {

    companion object {
        /**
         * A getter rather than a stored value, so each use asks Robolectric for the application of
         * the test that is running now.
         */
        val app get() = RuntimeEnvironment.getApplication()
        const val A = "com.example.alpha"
        const val B = "com.example.beta"
        const val C = "com.example.gamma"

        /** Empty usage and timers, onboarding done. */
        fun clear() = Db.get(app).write { db ->
            listOf("day_app", "timer", "timer_day").forEach { db.execSQL("DELETE FROM $it") }
            // Clears every app's flags as well as deleting the rows, since the database outlives a
            // single test.
            db.execSQL("UPDATE app SET flags = 0")
            Kv.put(db, Kv.ONBOARDING_DONE, "1")
        }

        /**
         * Day numbers are whole days, so use() subtracts daysAgo directly: daysAgo 3 is today() -
         * 3.
         */
        fun today(): Long = Db.get(app).read { UsageRepo.today(it) }

        /** A made-up day_app row. */
        fun use(pkg: String, daysAgo: Int, fgS: Int, opens: Int, notifs: Int) = Db.get(app).write { db ->
            db.execSQL("INSERT OR REPLACE INTO day_app(day, app, fg_s, opens, notifs) VALUES (?, ?, ?, ?, ?)",
                arrayOf<Any>(today() - daysAgo, UsageRepo.appId(db, pkg), fgS, opens, notifs))
        }

        /**
         * Returns null when no timer of that kind and target is stored; the removal check relies
         * on this.
         */
        fun timer(kind: String, target: String) = Db.get(app).read { PolicyRepo.timer(it, kind, target) }

        /**
         * The "tab" extra opens MainActivity straight on the Apps page; setup() runs create
         * through resume before settling.
         */
        fun appsTab(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("tab", "apps")).setup().also { StartApp.settle() }

        /**
         * Depth-first with an exact text match, returning the first hit in child order. A TextView
         * that does not match is not searched further, and the result is null when nothing
         * matches.
         */
        fun find(v: View, text: String): TextView? = when {
            v is TextView && v.text.toString() == text -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
            else -> null
        }

        /** Taps the clickable view holding [text]. */
        fun tap(root: View, text: String) {
            // The failure message lists every text under root, so a missing or renamed label shows
            // what was on screen instead.
            var v: View = find(root, text) ?: error("no '$text' in ${StartApp.texts(root)}")
            // Labels usually sit inside a clickable row. The walk needs such an ancestor, or it
            // climbs past the view tree and the cast fails.
            while (!v.isClickable) v = v.parent as View
            v.performClick()
            StartApp.settle()
        }

        /** Flips the switch of the row_rule row titled [title]. */
        fun flip(root: View, title: String) {
            var v: View = find(root, title)!!
            // Climbs until the ancestor contains an R.id.rule_switch, so the row's own switch is
            // found rather than one from another row.
            while (v.findViewById<Switch>(R.id.rule_switch) == null) v = v.parent as View
            v.findViewById<Switch>(R.id.rule_switch).performClick()
            StartApp.settle()
        }

        fun dialog() = ShadowAlertDialog.getLatestDialog() as AlertDialog

        /** Picks [item] in the latest list dialog. */
        fun pick(item: String) {
            val list = dialog().listView
            // Matches the item by its adapter toString(); first throws if no item has exactly that
            // text.
            shadowOf(dialog()).clickOnItem((0 until list.count).first { list.adapter.getItem(it).toString() == item })
            StartApp.settle()
        }

        fun press(which: Int) {
            dialog().getButton(which).performClick()
            StartApp.settle()
        }

        fun texts(a: Activity) = StartApp.texts(a.window.decorView)
    }

    /**
     * Each test starts from empty usage and timers, with onboarding marked done.
     */
    @Before fun setUp() { clear() }

    /** Job 1: today's or the week's apps, sorted three ways, with time and timer progress. */
    @Test fun listsUsedAppsSortedWithTimerProgress() {
        val main = appsTab()
        // Nothing has been used yet, so the page shows the apps_none text.
        assertTrue(app.getString(R.string.apps_none) in texts(main.get()))
        // A has more time today (3600 s against 600), B more opens (20 against 5) and
        // notifications (50 against 2), and C only counts three days back.
        use(A, 0, 3600, 5, 2); use(B, 0, 600, 20, 50); use(C, 3, 7200, 1, 40)
        // A 90-minute app timer on A, which the row shows against A's one hour of use.
        Db.get(app).write { Timers.save(it, PolicyRepo.Timer(PolicyRepo.TIMER_APP, A, 90), 1L) }
        // The rows were written after the page opened, so it is paused and resumed to show them.
        main.pause().resume(); StartApp.settle()
        val root = main.get().window.decorView
        // distinct() because a package name can appear more than once in the page's texts; only
        // first appearance counts.
        fun order() = texts(main.get()).filter { it in listOf(A, B, C) }.distinct()
        // Default sort is time over today only: A 3600 s before B 600 s, and C from three days ago
        // is absent.
        assertEquals(listOf(A, B), order())
        // 3600 s of use against the 90-minute limit formats as "1h" of "1h 30m".
        assertTrue(app.getString(R.string.apps_timer_progress, "1h", "1h 30m") in texts(main.get()))
        assertTrue(app.getString(R.string.apps_row, 20, 50) in texts(main.get()))
        tap(root, app.getString(R.string.apps_sort_opens))
        assertEquals(listOf(B, A), order())
        tap(root, app.getString(R.string.apps_range_7))
        // The 7-day range adds C, whose single open puts it last under opens: B 20, A 5, C 1.
        assertEquals(listOf(B, A, C), order())
        tap(root, app.getString(R.string.apps_sort_notifs))
        // Notifications: B 50, C 40, A 2.
        assertEquals(listOf(B, C, A), order())
        tap(root, app.getString(R.string.apps_sort_time))
        // Time: C 7200 s, A 3600 s, B 600 s.
        assertEquals(listOf(C, A, B), order())
        StartApp.show("apps", root)
        tap(root, C)
        // Tapping an app row starts an activity whose "pkg" extra is that package.
        assertEquals(C, shadowOf(main.get()).nextStartedActivity.getStringExtra("pkg"))
    }

    /** Job 2: add an app timer and a category limit, turn one off, remove one. */
    @Test fun addsTurnsOffAndRemovesTimers() {
        // Yesterday's use of A is what makes A appear in the picker offered by "add timer".
        use(A, 1, 1200, 3, 0)
        val main = appsTab()
        val root = main.get().window.decorView
        tap(root, app.getString(R.string.apps_add_timer))
        pick(A)
        val ed = dialog()
        val editor = ed.window!!.decorView
        tap(editor, app.getString(R.string.detail_timer_limit)); pick("30 min")
        tap(editor, app.getString(R.string.detail_timer_days))
        // Item 6 of the days dialog is toggled. The expected mask 0x3F has bits 0 to 5 set and bit
        // 6 clear.
        shadowOf(dialog()).clickOnItem(6); press(DialogInterface.BUTTON_POSITIVE)
        tap(editor, app.getString(R.string.detail_timer_snoozes)); pick("2")
        StartApp.show("timer_editor", editor)
        ed.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        StartApp.settle()
        // updatedMs is copied from the stored timer so the equality check covers every other
        // field.
        assertEquals(PolicyRepo.Timer(PolicyRepo.TIMER_APP, A, 30, 0x3F, 2, true, timer(PolicyRepo.TIMER_APP, A)!!.updatedMs),
            timer(PolicyRepo.TIMER_APP, A))
        tap(root, app.getString(R.string.apps_add_timer))
        pick(app.getString(R.string.apps_category_limit, app.getString(R.string.usage_cat_video)))
        // The category editor is accepted unchanged, so the 60 read back is the limit it starts
        // with.
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(60, timer(PolicyRepo.TIMER_CAT, "video")!!.limitMin)
        assertTrue(app.getString(R.string.apps_category_limits) in texts(main.get()))
        StartApp.show("apps_timers", root)
        // Flipping the switch only sets enabled to false; the timer row stays.
        flip(root, A)
        assertFalse(timer(PolicyRepo.TIMER_APP, A)!!.enabled)
        tap(root, app.getString(R.string.usage_cat_video))
        // The neutral button of the category timer's dialog deletes the timer, so the lookup then
        // returns null.
        press(DialogInterface.BUTTON_NEUTRAL)
        assertNull(timer(PolicyRepo.TIMER_CAT, "video"))
    }
}
