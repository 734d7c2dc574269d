package com.beltavex.app.enforce

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.app.AppOpsManager
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.telecom.TelecomManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.beltavex.app.BlockerService
import com.beltavex.app.InterruptActivity
import com.beltavex.app.Prefs
import com.beltavex.app.StartApp
import com.beltavex.app.config.ActiveConfig
import com.beltavex.app.data.Counters
import com.beltavex.app.data.freshApp
import com.beltavex.app.data.setStatic
import com.beltavex.app.stubs.ShadowNodeQueries
import com.beltavex.app.usage.AppCatalog
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The accessibility blocker on made-up windows: feed, whole-app, dating and adult rules, never-pause apps. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNodeQueries::class])
class BlockerServiceTest {
    @Before fun setUp() = fresh()
    @After fun tearDown() = disconnect()

    @Test fun feedRuleStepsBackThenGoesHome() {
        val s = connect()
        val ig = "com.instagram.android"
        val before = Counters.pendingBlocks()
        s.show(node(ig, null, null, node(ig, "$ig:id/clips_viewer_view_pager")))
        idle(100)
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(s).globalActionsPerformed)
        assertEquals("Blocked: Instagram Reels", ShadowToast.getTextOfLatestToast())
        // The re-check finds the reels still up: back again, then home on the third strike.
        idle(1500)
        assertEquals(listOf(1, 1, 2), shadowOf(s).globalActionsPerformed)
        assertEquals(before + 3, Counters.pendingBlocks())
        // Off: the same window is left alone.
        Prefs(app).setEnabled(ActiveConfig.current().rules.first { it.key == "instagram" }, false)
        idle(3000)
        s.show(node(ig, null, null, node(ig, "$ig:id/clips_viewer_view_pager")))
        idle(1000)
        assertEquals(3, shadowOf(s).globalActionsPerformed.size)
    }

    @Test fun selectedTabOrFullScreenHintAlsoMatch() {
        val s = connect()
        val fb = "com.facebook.katana"
        val snap = "com.snapchat.android"
        s.show(node(fb, null, null, node(fb, null, "Reels").apply { isSelected = true }))
        idle(100)
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(s).globalActionsPerformed)
        s.show(node(fb, null, null, node(fb, null, "Reels"))) // the tab is there but not selected
        idle(3000)
        assertEquals(1, shadowOf(s).globalActionsPerformed.size)
        s.show(node(snap, null, null, node(snap, "$snap:id/spotlight_player")))
        idle(100)
        assertEquals(2, shadowOf(s).globalActionsPerformed.size)
    }

    @Test fun wholeAppAndDatingSiteAreClosed() {
        val s = connect()
        s.show(node("com.zhiliaoapp.musically"), AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(s).globalActionsPerformed)
        assertEquals("NoScroll closed TikTok", ShadowToast.getTextOfLatestToast())
        shadowOf(s).setRootInActiveWindow(node("com.android.launcher3")) // home is in front now
        idle(5000)
        s.show(page("https://www.tinder.com/app"))
        idle(100)
        assertEquals(AccessibilityService.GLOBAL_ACTION_BACK, shadowOf(s).globalActionsPerformed.last())
        assertEquals("NoScroll closed Tinder", ShadowToast.getTextOfLatestToast())
    }

    @Test fun adultSiteStepsBackWithItsInterrupt() {
        val s = connect()
        s.show(page("pornhub.com/view"))
        idle(100)
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(s).globalActionsPerformed)
        val shown = started()!!
        assertEquals("adult", shown.getStringExtra("mode"))
        assertEquals(CHROME, shown.getStringExtra("pkg"))
        // Off: nothing.
        Prefs(app).blockAdult = false
        idle(3000)
        s.show(page("pornhub.com/other"))
        idle(100)
        assertEquals(1, shadowOf(s).globalActionsPerformed.size)
    }

    @Test fun neverPauseAppsAreNeverInterrupted() {
        val dialer = "com.example.dialer"
        shadowOf(app.getSystemService(TelecomManager::class.java)).setDefaultDialerPackage(dialer)
        val kept = listOf(dialer, "com.android.settings", "com.google.android.packageinstaller",
            "com.android.systemui", app.packageName)
        FocusController.start(app, 25, apps = (kept + "com.example.game").toSet())
        val s = connect()
        for (pkg in kept) {
            open(s, pkg)
            assertEquals(pkg, null, started())
        }
        open(s, "com.example.game")
        assertEquals("focus", started()!!.getStringExtra("mode"))
    }

    companion object {
        val app get() = RuntimeEnvironment.getApplication()
        const val CHROME = "com.android.chrome"

        /**
         * A new process with a new database (statics outlive a test); a device has booted once. Usage
         * Access is off, so the service measures time itself: Robolectric moves the elapsed clock
         * but not the wall clock the system's usage log is read on.
         */
        fun fresh() {
            freshApp()
            setStatic(Timers::class.java, "cached", null)
            setStatic(Bedtime::class.java, "unlockUntilElapsed", 0L)
            setStatic(InterruptActivity::class.java, "shown", null)
            NeverPause.refresh()
            AppCatalog.refreshDevice()
            Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 1)
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        }

        private var service: ServiceController<BlockerService>? = null

        /** The service as Android binds it, once the phone has been up a while (block cooldowns). */
        fun connect(): BlockerService = idle(5000).let {
            Robolectric.buildService(BlockerService::class.java).create().also { service = it }.get().also {
                BlockerService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it)
            }
        }

        /**
         * Ends what a test started: the service stops, and the enforcement worker, shared by the whole
         * test JVM, finishes its queue while this test's threads still run.
         */
        fun disconnect() {
            service?.destroy()
            service = null
            val drained = CountDownLatch(1)
            EnforceIo.post { drained.countDown() }
            check(drained.await(30, TimeUnit.SECONDS)) { "the enforcement worker did not drain" }
        }

        fun node(pkg: String, id: String? = null, text: String? = null, vararg kids: AccessibilityNodeInfo) =
            AccessibilityNodeInfo.obtain().apply {
                packageName = pkg; viewIdResourceName = id; this.text = text; isVisibleToUser = true
                setBoundsInScreen(Rect(0, 0, 1080, 2400))
                kids.forEach { shadowOf(this).addChild(it) }
            }

        fun page(url: String) = node(CHROME, null, null, node(CHROME, "$CHROME:id/url_bar", url))

        /** [root] comes to the front: the window the service reads and the event it gets. */
        fun BlockerService.show(root: AccessibilityNodeInfo, type: Int = AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
            shadowOf(this).setRootInActiveWindow(root)
            onAccessibilityEvent(AccessibilityEvent.obtain(type).apply { packageName = root.packageName })
        }

        fun open(s: BlockerService, pkg: String) { s.show(node(pkg), AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED); StartApp.settle() }

        /** The last activity the app started (an interrupt nobody confirmed is started again each tick). */
        fun started(): Intent? = shadowOf(app).nextStartedActivity.also { shadowOf(app).clearNextStartedActivities() }

        fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

        /** [ms] pass in 15 s ticks, each decided before the next. */
        fun stay(ms: Long) = repeat((ms / 15_000).toInt()) { idle(15_000); StartApp.settle() }
    }
}
