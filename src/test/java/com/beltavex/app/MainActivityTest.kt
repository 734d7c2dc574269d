/*
 * Checks that MainActivity shows one page per tab and keeps it in step with the tab bar, and how
 * the shown tab is chosen. A click switches the tab and saves its name, a new launch restores that
 * name, and link extras on the starting or a later intent pick a page. Each check opens a fresh
 * activity and settles the app before reading the views.
 */
package com.beltavex.app

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import com.beltavex.app.StartApp.Companion.settle
import com.beltavex.app.data.Kv
import com.beltavex.app.stubs.StubKeyStore
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun onboarded() {
        StubKeyStore.install()
        // Clears the saved tab so that a launch with no extras starts on page 0.
        Kv.delete(app, Kv.UI_TAB)
        // Marks onboarding done so that the launch shows the main screen without starting
        // onboarding over it.
        Kv.put(app, Kv.ONBOARDING_DONE, "1")
    }

    private fun open(intent: Intent = Intent(app, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { settle() }

    /** The index of the page shown, checked against the tab the bar highlights. */
    private fun shown(a: MainActivity): Int {
        val pages = a.findViewById<ViewGroup>(R.id.page_container)
        val bar = a.findViewById<ViewGroup>(R.id.tab_bar)
        // single throws unless exactly one page is visible, so this also checks that only one page
        // is shown.
        val i = (0 until pages.childCount).single { pages.getChildAt(it).visibility == View.VISIBLE }
        assertEquals(i, (0 until bar.childCount).single { bar.getChildAt(it).isSelected })
        return i
    }

    @Test fun tabBarSwitchesAndTheTabSurvivesARestart() {
        val first = open()
        assertEquals(0, shown(first.get()))
        first.get().findViewById<ViewGroup>(R.id.tab_bar).getChildAt(3).performClick()
        settle()
        assertEquals(3, shown(first.get()))
        assertEquals("focus", Kv.get(app, Kv.UI_TAB))
        // The first screen is destroyed, so the new screen can only get page 3 from the saved
        // "focus".
        first.pause().stop().destroy()
        assertEquals(3, shown(open().get()))
    }

    @Test fun linkExtrasOpenTheirTab() {
        fun link(vararg extras: Pair<String, Any>) = Intent(app, MainActivity::class.java).apply {
            // Values must be String or Boolean; anything else fails the cast.
            for ((k, v) in extras) if (v is String) putExtra(k, v) else putExtra(k, v as Boolean)
        }
        assertEquals(4, shown(open(link("tab" to "you")).get()))
        assertEquals(1, shown(open(link("report" to true)).get()))
        assertEquals(3, shown(open(link("endFocus" to true)).get()))
        // An explicit tab wins over report; an unknown name leaves the saved tab.
        assertEquals(2, shown(open(link("tab" to "apps", "report" to true)).get()))
        Kv.put(app, Kv.UI_TAB, "week")
        val main = open(link("tab" to "nowhere"))
        // The unknown "nowhere" leaves the saved "week", which opens page 1.
        assertEquals(1, shown(main.get()))
        // A link to the running screen switches it too.
        main.newIntent(link("tab" to "today"))
        settle()
        assertEquals(0, shown(main.get()))
    }
}
