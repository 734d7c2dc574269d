/*
 * Tests AppDetailActivity, the per-app screen, with helpers shared from AppsPageTest. One test
 * reaches the screen from an Apps row and checks the usage texts. It changes the category, sets,
 * edits and disables an app timer, and turns off a feed rule. It also checks that the week chart's
 * average line runs leftward in right-to-left layout. Another test checks that a package answering
 * a browsable https intent is classed as a browser on two calls. A third opens the screen from a
 * timer warning notification.
 */
package com.beltavex.app.ui

import android.Manifest
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.net.Uri
import android.view.View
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
import com.beltavex.app.ui.charts.BarChartView
import com.beltavex.app.usage.AppCatalog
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

    /**
     * Builds and resumes the screen from the given intent and settles the app before returning the
     * activity, so its views can be read at once.
     */
    private fun open(intent: Intent) =
        Robolectric.buildActivity(AppDetailActivity::class.java, intent).setup().also { StartApp.settle() }.get()

    @Before fun setUp() { AppsPageTest.clear() }

    /** Job 3, from an Apps row: use, category, always allowed, timer, feed rules. */
    @Test fun showsAndChangesOneApp() {
        use(ig, 0, 3600, 4, 0); use(ig, 2, 1800, 2, 0)
        val main = AppsPageTest.appsTab()
        tap(main.get().window.decorView, ig)
        // The row tap starts the detail screen from the Apps tab, and that intent is replayed into
        // a new AppDetailActivity.
        val a = open(shadowOf(main.get()).nextStartedActivity)
        val root = a.window.decorView
        assertTrue(app.getString(R.string.detail_today, "1h", 4) in texts(a))
        assertTrue(app.getString(R.string.detail_average, "12 min") in texts(a))
        assertTrue(app.getString(R.string.focus_rule_not_installed) in texts(a))
        StartApp.show("detail", root)

        tap(root, app.getString(R.string.detail_category)); pick(app.getString(R.string.usage_cat_video))
        // A category chosen by hand sets FLAG_USER_CATEGORY, and the screen then shows the new
        // category name.
        Db.get(app).read { assertEquals(PolicyRepo.FLAG_USER_CATEGORY, PolicyRepo.appFlags(it, ig)) }
        assertTrue(app.getString(R.string.usage_cat_video) in texts(a))

        // Accepting the dialog's defaults gives a 60-minute timer. Tapping the timer row then
        // opens the editor, where 45 min is picked and saved.
        tap(root, app.getString(R.string.detail_set_timer)); press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(60, timer(PolicyRepo.TIMER_APP, ig)!!.limitMin)
        tap(root, app.getString(R.string.detail_timer_on))
        val ed = dialog()
        tap(ed.window!!.decorView, app.getString(R.string.detail_timer_limit)); pick("45 min")
        ed.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); StartApp.settle()
        assertEquals(45, timer(PolicyRepo.TIMER_APP, ig)!!.limitMin)
        flip(root, app.getString(R.string.detail_timer_on))
        assertFalse(timer(PolicyRepo.TIMER_APP, ig)!!.enabled)

        // The first rule that the active config lists for Instagram. Flipping its row by title
        // turns it off in Prefs.
        val reels = ActiveConfig.current().rulesFor(ig).first()
        flip(root, reels.title)
        assertFalse(Prefs(app).isEnabled(reels))
        StartApp.show("detail_changed", root)

        // Right to left (where the app supports it), the week's average line runs from the right edge
        // to the left and never back.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_SUPPORTS_RTL
        val chart = StartApp.views(root).filterIsInstance<BarChartView>().single()
        chart.layoutDirection = View.LAYOUT_DIRECTION_RTL
        var line: Path? = null
        // The chart is drawn into a bitmap-backed Canvas that copies every path drawn with a path
        // effect, and the last such path is kept as the line.
        chart.draw(object : Canvas(Bitmap.createBitmap(chart.width, chart.height, Bitmap.Config.ARGB_8888)) {
            override fun drawPath(path: Path, paint: Paint) { if (paint.pathEffect != null) line = Path(path) }
        })
        // Path.approximate returns triples of fraction, x and y, so the middle value of each chunk
        // is an x coordinate.
        val xs = line!!.approximate(0.5f).toList().chunked(3).map { it[1] }
        // Each x may exceed the one before by less than one pixel, so the line never turns back to
        // the right.
        assertTrue(xs.toString(), xs.zipWithNext().all { (a, b) -> b < a + 1 })
    }

    /** A browser keeps its category on a second look, once its missing manifest category is cached. */
    @Test fun aBrowserIsABrowserEveryTime() {
        val web = "com.example.web"
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = web; applicationInfo = ApplicationInfo().apply { packageName = web } })
        // Registers the package as a handler of a browsable https VIEW intent before the catalog
        // is refreshed.
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com/")).addCategory(Intent.CATEGORY_BROWSABLE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = web; name = "$web.Main" } })
        AppCatalog.refreshDevice()
        repeat(2) { assertEquals(AppCatalog.BROWSER, AppCatalog.automaticCategory(app, web)) }
    }

    /** Job 3, from the timer warning's notification. */
    @Test fun opensFromTimerWarning() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // POST_NOTIFICATIONS is granted first so the warning can be posted. Its content intent
        // then opens the detail screen, which shows the package and the set-timer action.
        assertTrue(Notifier.timerWarning(app, PolicyRepo.TIMER_APP, ig, "Instagram", 3))
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        val a = open(shadowOf(n.contentIntent).savedIntent)
        assertTrue(ig in texts(a))
        assertTrue(app.getString(R.string.detail_set_timer) in texts(a))
    }
}
