package com.beltavex.app.ui

import android.Manifest
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import com.beltavex.app.Prefs
import com.beltavex.app.R
import com.beltavex.app.StartApp
import com.beltavex.app.config.ActiveConfig
import com.beltavex.app.data.Db
import com.beltavex.app.data.PolicyRepo
import com.beltavex.app.notify.Notifier
import com.beltavex.app.ui.AppsPageTest.Companion.app
import com.beltavex.app.ui.AppsPageTest.Companion.dialog
import com.beltavex.app.ui.AppsPageTest.Companion.flip
import com.beltavex.app.ui.AppsPageTest.Companion.pick
import com.beltavex.app.ui.AppsPageTest.Companion.press
import com.beltavex.app.ui.AppsPageTest.Companion.tap
import com.beltavex.app.ui.AppsPageTest.Companion.texts
import com.beltavex.app.ui.AppsPageTest.Companion.timer
import com.beltavex.app.ui.AppsPageTest.Companion.use
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppDetailActivityTest {

    private val ig = "com.instagram.android"

    private fun open(intent: Intent) =
        Robolectric.buildActivity(AppDetailActivity::class.java, intent).setup().also { StartApp.settle() }.get()

    @Before fun setUp() { AppsPageTest.clear() }

    /** Job 3, from an Apps row: use, category, always allowed, timer, feed rules. */
    @Test fun showsAndChangesOneApp() {
        use(ig, 0, 3600, 4, 0); use(ig, 2, 1800, 2, 0)
        val main = AppsPageTest.appsTab()
        tap(main.get().window.decorView, ig)
        val a = open(shadowOf(main.get()).nextStartedActivity)
        val root = a.window.decorView
        assertTrue(app.getString(R.string.detail_today, "1h", 4) in texts(a))
        assertTrue(app.getString(R.string.detail_average, "12 min") in texts(a))
        assertTrue(app.getString(R.string.focus_rule_not_installed) in texts(a))
        StartApp.show("detail", root)

        tap(root, app.getString(R.string.detail_category)); pick(app.getString(R.string.usage_cat_video))
        Db.get(app).read { assertEquals(PolicyRepo.FLAG_USER_CATEGORY, PolicyRepo.appFlags(it, ig)) }
        assertTrue(app.getString(R.string.usage_cat_video) in texts(a))

        tap(root, app.getString(R.string.detail_set_timer)); press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(60, timer(PolicyRepo.TIMER_APP, ig)!!.limitMin)
        tap(root, app.getString(R.string.detail_timer_on))
        val ed = dialog()
        tap(ed.window!!.decorView, app.getString(R.string.detail_timer_limit)); pick("45 min")
        ed.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); StartApp.settle()
        assertEquals(45, timer(PolicyRepo.TIMER_APP, ig)!!.limitMin)
        flip(root, app.getString(R.string.detail_timer_on))
        assertFalse(timer(PolicyRepo.TIMER_APP, ig)!!.enabled)

        val reels = ActiveConfig.current().rulesFor(ig).first()
        flip(root, reels.title)
        assertFalse(Prefs(app).isEnabled(reels))
        StartApp.show("detail_changed", root)
    }

    /** Job 3, from the timer warning's notification. */
    @Test fun opensFromTimerWarning() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(Notifier.timerWarning(app, PolicyRepo.TIMER_APP, ig, "Instagram", 3))
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        val a = open(shadowOf(n.contentIntent).savedIntent)
        assertTrue(ig in texts(a))
        assertTrue(app.getString(R.string.detail_set_timer) in texts(a))
    }
}
