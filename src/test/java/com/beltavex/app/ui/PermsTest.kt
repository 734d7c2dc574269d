/*
 * Drives the permission prompts of Perms on a live MainActivity under Robolectric, checking what
 * each dialog shows and which system screen it opens. setUp resets the stored state through
 * WeekPageTest and opens the activity. Each test then calls a Perms ask method, settles the main
 * looper so the dialog is drawn, and reads the newest AlertDialog. Buttons are found by their
 * shown label, and each press settles again before the outcome is checked. Started activities come
 * off the activity shadow's queue, so a test reads them in the order they were started.
 */
package com.beltavex.app.ui

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import com.beltavex.app.MainActivity
import com.beltavex.app.R
import com.beltavex.app.StartApp
import com.beltavex.app.StartApp.Companion.settle
import com.beltavex.app.ui.WeekPageTest.Companion.app
import com.beltavex.app.ui.WeekPageTest.Companion.s
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
class PermsTest {

    private lateinit var a: MainActivity

    @Before fun setUp() {
        WeekPageTest.fresh()
        a = WeekPageTest.open().get()
    }

    /**
     * Reads the dialog Robolectric recorded last, so it follows whichever ask method ran most
     * recently; the cast fails if no dialog was shown.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private fun texts() = StartApp.texts(dialog().window!!.decorView)

    /**
     * Matches a button whose text equals the resource string exactly, taking the first in
     * view-tree order; first throws NoSuchElementException when none matches.
     */
    private fun button(label: Int) =
        StartApp.views(dialog().window!!.decorView).filterIsInstance<Button>().first { it.text == s(label) }

    private fun press(b: Button) {
        b.performClick()
        settle()
    }

    /**
     * Takes the next started intent off the shadow's queue and removes it, so each call returns a
     * newer one, or null once none is left.
     */
    private fun started() = shadowOf(a).nextStartedActivity

    @Test fun accessibilityDisclosureHoldsItsButtons() {
        Perms.askAccessibility(a)
        settle()
        StartApp.show("perms_accessibility", dialog().window!!.decorView)
        // Both buttons start disabled, so the disclosure can be neither dismissed nor accepted
        // before it has been up for DISCLOSURE_WAIT_MS.
        assertFalse(button(R.string.ui_not_now).isEnabled || button(R.string.perm_disclosure_agree).isEnabled)
        // Advancing the main looper's clock by the wait runs the delayed task that enables the
        // buttons.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Perms.DISCLOSURE_WAIT_MS))
        press(button(R.string.ui_not_now))
        assertFalse(dialog().isShowing)
        assertNull(started())
        assertFalse(Perms.accessibilityOn(a))

        // Asking again after a refusal shows the disclosure anew, and its wait starts over.
        Perms.askAccessibility(a)
        settle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Perms.DISCLOSURE_WAIT_MS))
        press(button(R.string.perm_disclosure_agree))
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started().action)
    }

    @Test fun usageAndListenerExplainersWithTheRestrictedSettingHelp() {
        Perms.askUsage(a)
        settle()
        // The restricted-setting help is absent from the usage explainer, but the notification
        // listener's explainer below shows it.
        assertTrue(s(R.string.perm_usage_explainer) in texts() && s(R.string.perm_restricted_help) !in texts())
        press(dialog().getButton(AlertDialog.BUTTON_POSITIVE))
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, started().action)

        Perms.askListener(a)
        settle()
        assertTrue(s(R.string.perm_restricted_help) in texts())
        press(button(R.string.perm_open_app_info))
        started().let {
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, it.action)
            assertEquals("package:${app.packageName}", it.dataString)
        }
        // A copy from the Play Store is never locked, so it gets no help.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
        assertFalse(Perms.needsRestrictedHelp(a))
    }

    @Test fun notificationPermissionIsAskedThenSettingsAfterAFinalDenial() {
        Perms.askNotifications(a)
        settle()
        assertEquals(s(R.string.perm_notifications_rationale), shadowOf(dialog()).message.toString())
        press(dialog().getButton(AlertDialog.BUTTON_POSITIVE))
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS, Perms.REQUEST_NOTIFICATIONS),
            listOf(asked.requestedPermissions.single(), asked.requestCode))
        // Takes the permission prompt off the queue, so the null check after the first denial sees
        // only what the denial handler starts.
        started() // the system's prompt

        // Denied while Android would still ask again: nothing more.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true)
        // The result goes straight to the activity, with the code and permissions of the real
        // request, as the system would return them.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertNull(started())
        // Denied for good: the app's notification settings.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, false)
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        started().let {
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, it.action)
            assertEquals(app.packageName, it.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        }
    }
}
