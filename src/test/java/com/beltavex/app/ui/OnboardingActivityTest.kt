/*
 * Drives OnboardingActivity step by step under Robolectric, faking each grant through shadows and
 * settings. start() opens the flow, either fresh or in its after-update form. tap() presses a
 * button by its string resource, and has() checks that a formatted string is on screen. Grants
 * made while the user is away in Settings take effect through back(), which pauses and resumes the
 * activity. toGoals() passes through the four permission steps so that each goals test starts at
 * the same point.
 */
package com.beltavex.app.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.beltavex.app.BlockerService
import com.beltavex.app.MainActivity
import com.beltavex.app.Prefs
import com.beltavex.app.R
import com.beltavex.app.StartApp
import com.beltavex.app.core.DayResult
import com.beltavex.app.core.Formats
import com.beltavex.app.data.Db
import com.beltavex.app.data.Kv
import com.beltavex.app.data.UsageRepo
import com.beltavex.app.usage.NotificationCounter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OnboardingActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * updated picks between the first-run welcome and the what's-new start.
     */
    private fun start(updated: Boolean = false): ActivityController<OnboardingActivity> =
        Robolectric.buildActivity(OnboardingActivity::class.java, OnboardingActivity.intent(app, updated))
            .setup().also { StartApp.settle() }

    private fun texts(a: Activity) = StartApp.texts(a.window.decorView)

    /**
     * First Button in depth-first order whose text equals the label; it throws if none does.
     */
    private fun button(a: Activity, label: Int): Button = buttons(a.window.decorView)
        .first { it.text == app.getString(label) }

    /**
     * Collects every Button in the tree, visible or not, in child order.
     */
    private fun buttons(v: View): List<Button> = when (v) {
        is Button -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { buttons(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun tap(a: Activity, label: Int) { button(a, label).performClick(); StartApp.settle() }

    /**
     * Formats the resource with args, then requires that exact text somewhere on screen.
     */
    private fun has(a: Activity, id: Int, vararg args: Any) = assertTrue(app.getString(id, *args) in texts(a))

    /** Grants leave for Settings and come back: the step redraws on resume. */
    private fun back(c: ActivityController<*>) { c.pause().resume(); StartApp.settle() }

    private fun dialogYes() {
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        StartApp.settle()
    }

    @Test
    fun freshStartOpensWelcomeAndUpdateOpensWhatsNew() {
        // With ONBOARDING_DONE removed, MainActivity opens onboarding instead of staying on its
        // tabs.
        Kv.delete(app, Kv.ONBOARDING_DONE)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        StartApp.settle()
        val opened = shadowOf(main.get()).nextStartedActivity
        assertEquals(OnboardingActivity::class.java.name, opened.component!!.className)
        // Replays the intent MainActivity sent, so the test checks what that intent actually
        // opens.
        val first = Robolectric.buildActivity(OnboardingActivity::class.java, opened).setup().get()
        StartApp.settle()
        has(first, R.string.onb_welcome_title)
        // Step 1 of 7.
        has(first, R.string.onb_step, 1, 7)
        StartApp.show("onb_welcome", first.window.decorView)
        val updated = start(updated = true).get()
        has(updated, R.string.onb_whats_new_title)
        assertFalse(app.getString(R.string.onb_welcome_title) in texts(updated))
    }

    @Test
    fun stepsShowDoneOnceGrantedAndCanBeSkipped() {
        val c = start()
        val a = c.get()
        val ops = shadowOf(app.getSystemService(AppOpsManager::class.java))
        // Usage access starts denied, so the step shows its ask rather than its done state.
        ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        tap(a, R.string.onb_continue)
        // Usage access: Turn on explains, then opens its settings page.
        has(a, R.string.onb_usage_title)
        StartApp.show("onb_usage", a.window.decorView)
        tap(a, R.string.perm_turn_on)
        // Turn on first shows an explanation dialog; only its positive button leads on to the
        // settings page.
        dialogYes()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(a).nextStartedActivity.action)
        ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        back(c)
        has(a, R.string.onb_usage_done)
        tap(a, R.string.onb_continue)
        // Accessibility: the disclosure's buttons wait before they can be pressed.
        has(a, R.string.perm_disclosure_title)
        val agree = button(a, R.string.perm_disclosure_agree)
        // Both Agree and Skip stay disabled until DISCLOSURE_WAIT_MS has passed on the main
        // looper.
        assertFalse(agree.isEnabled || button(a, R.string.ui_skip).isEnabled)
        StartApp.show("onb_accessibility", a.window.decorView)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Perms.DISCLOSURE_WAIT_MS))
        assertTrue(agree.isEnabled)
        agree.performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).nextStartedActivity.action)
        // The accessibility service is marked enabled in secure settings, which the step reads on
        // resume.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, BlockerService::class.java).flattenToString())
        back(c)
        has(a, R.string.onb_access_done)
        tap(a, R.string.onb_continue)
        // Notifications: the runtime ask, its result forwarded under 7301.
        has(a, R.string.onb_notifications_title)
        tap(a, R.string.perm_turn_on)
        dialogYes()
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).lastRequestedPermission.requestedPermissions[0])
        // The grant is made before the result is handed over, so the step sees it as granted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The test calls onRequestPermissionsResult itself, with request code 7301.
        a.onRequestPermissionsResult(7301, arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        has(a, R.string.perm_status_on)
        tap(a, R.string.onb_continue)
        // The listener: shown done once granted; Skip moves on while it is not.
        has(a, R.string.onb_listener_title)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        nm.setNotificationListenerAccessGranted(ComponentName(app, NotificationCounter::class.java), true)
        back(c)
        has(a, R.string.onb_listener_done)
        // Access is revoked again, so after resuming the step offers Skip instead of Continue.
        nm.setNotificationListenerAccessGranted(ComponentName(app, NotificationCounter::class.java), false)
        back(c)
        tap(a, R.string.ui_skip)
        has(a, R.string.onb_goals_title)
    }

    /** Goes from the welcome to the goals step, skipping the grants not made. */
    private fun toGoals(): OnboardingActivity {
        val a = start().get()
        tap(a, R.string.onb_continue)
        // Four steps: usage, accessibility, notifications and the listener. Before each, the
        // looper idles past the disclosure wait, so Skip or Continue can be pressed.
        repeat(4) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Perms.DISCLOSURE_WAIT_MS))
            tap(a, if (app.getString(R.string.ui_skip) in texts(a)) R.string.ui_skip else R.string.onb_continue)
        }
        return a
    }

    @Test
    fun goalsAreSuggestedFromTheDaysElseDefaultsAndSaved() {
        val prefs = Prefs(app)
        // No days: the defaults, changed with More and Less.
        var a = toGoals()
        has(a, R.string.onb_goals_none)
        tap(a, R.string.onb_more)
        // Index 1 is the second Less button on the goals step.
        buttons(a.window.decorView).filter { it.text == app.getString(R.string.onb_less) }[1].performClick()
        tap(a, R.string.onb_save_goals)
        // The saved goals are read from Prefs: 11,700 s of screen time and 75 unlocks.
        assertEquals(10_800L + 900, prefs.goalScreenS)
        assertEquals(75, prefs.goalUnlocks)
        has(a, R.string.onb_account_title)
        // Three sealed days of 4 h and 100 pickups suggest 90%, rounded down.
        Db.get(app).write { db ->
            val today = UsageRepo.today(db)
            // The three days before today, each sealed with 14,400 s on screen and 100 pickups.
            for (d in today - 3 until today) {
                UsageRepo.putComputed(db, DayResult(d, 0, 0, 14_400, null, 0, 100, null, 0, 0, false, null, 0,
                    emptyMap(), emptyList()), 0, "UTC", prefs.goals, 0)
                UsageRepo.seal(db, d, null)
            }
        }
        // A new walk through onboarding, so the goals step rereads the sealed days.
        a = toGoals()
        has(a, R.string.onb_goals_avg, Formats.duration(14_400), 100)
        has(a, R.string.you_goal_pickups_value, 90)
        StartApp.show("onb_goals", a.window.decorView)
        tap(a, R.string.onb_save_goals)
        // 90% of 14,400 s is 12,960 s. The expected 12,600 s is that, rounded down to a multiple
        // of 900 s. Pickups are 90% of 100, which is 90.
        assertEquals(12_600L, prefs.goalScreenS)
        assertEquals(90, prefs.goalUnlocks)
    }

    @Test
    fun getStartedMarksOnboardingDoneAndMainStopsOpeningIt() {
        val a = toGoals()
        tap(a, R.string.onb_save_goals)
        has(a, R.string.onb_account_text_website)
        StartApp.show("onb_account", a.window.decorView)
        tap(a, R.string.onb_get_started)
        // Get started finishes the activity.
        assertTrue(a.isFinishing)
        // Runs an empty block on the database writer before ONBOARDING_DONE is read.
        Db.onWriter { }
        assertEquals("1", Kv.get(app, Kv.ONBOARDING_DONE))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        StartApp.settle()
        // With onboarding done, MainActivity starts no activity.
        assertNull(shadowOf(main.get()).nextStartedActivity)
    }
}
