package com.beltavex.app.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import com.beltavex.app.BlockerService
import com.beltavex.app.R
import com.beltavex.app.notify.Notifier
import com.beltavex.app.usage.NotificationCounter
import com.beltavex.app.usage.UsageAccess

/**
 * Checks, explains and asks for the app's permissions. One place to ask and
 * one place to explain.
 */
object Perms {

    /** Request code for the notification permission. */
    const val REQUEST_NOTIFICATIONS = 7301

    /**
     * The installer package name that needsRestrictedHelp() treats as exempt from the
     * restricted-setting help.
     */
    private const val PLAY_STORE = "com.android.vending"

    // The grants ----------------------------------------------------------------

    fun usageGranted(context: Context): Boolean = UsageAccess.granted(context)

    fun accessibilityOn(context: Context): Boolean = Notifier.isBlockerEnabled(context)

    fun listenerOn(context: Context): Boolean = NotificationCounter.isEnabled(context)

    /** Whether this app may post notifications. */
    fun notificationsOn(context: Context): Boolean {
        // If there is no NotificationManager, notifications are reported as off.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return false
        return try {
            // Below API 33 there is no runtime permission, so the app-level switch alone decides.
            // Any RuntimeException counts as off.
            manager.areNotificationsEnabled() &&
                (Build.VERSION.SDK_INT < 33 ||
                    context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED)
        } catch (e: RuntimeException) { false }
    }

    // Restricted settings -------------------------------------------------------

    /**
     * Whether Android 13+ may lock this grant behind "Restricted setting".
     *
     * The question is whether this copy came from the Play Store; any other
     * installer, or none, gets the help shown. When unsure, say so.
     */
    fun needsRestrictedHelp(context: Context): Boolean {
        // The restricted-setting lock starts with Android 13 (API 33), so older releases never
        // need the help.
        if (Build.VERSION.SDK_INT < 33) return false
        val installer = try {
            context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
        } catch (e: Exception) {
            null                                        // unknown: the safe, warning side
        }
        // A null installer, whether unknown, missing or from a failed lookup, is not the Play
        // Store, so the help is shown.
        return installer != PLAY_STORE
    }

    // Where to send the user ----------------------------------------------------

    /** This app's App info page. */
    fun appInfoIntent(context: Context): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${context.packageName}"))

    fun accessibilityIntent(): Intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)

    fun listenerIntent(context: Context): Intent {
        // 30+ has a detail page for this listener; callers pass the list page
        // as the backup.
        return if (Build.VERSION.SDK_INT >= 30) {
            // The detail page finds the listener through its flattened component name.
            Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS)
                .putExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME,
                    ComponentName(context, NotificationCounter::class.java).flattenToString())
        } else {
            NotificationCounter.settingsIntent()
        }
    }

    /** Own-package intent; needs no permission to use. */
    fun appNotificationsIntent(context: Context): Intent =
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)

    /**
     * Opens {@code intent}, else {@code fallback}; if neither screen exists,
     * says so in a toast.
     */
    fun start(activity: Activity, intent: Intent, fallback: Intent? = null) {
        try {
            activity.startActivity(intent)
        } catch (e: RuntimeException) {
            try {
                // With no fallback, the original exception is rethrown and caught below, so the
                // user sees the toast.
                activity.startActivity(fallback ?: throw e)
            } catch (e2: RuntimeException) {
                Toast.makeText(activity, R.string.ui_no_screen, Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Disclosure ----------------------------------------------------------------

    /** Minimum disclosure time before the action buttons become pressable. */
    const val DISCLOSURE_WAIT_MS = 2000L

    /** The disclosure shown before the accessibility grant: title, bullets and body. */
    fun disclosureView(activity: Activity, rows: Rows, withTitle: Boolean): LinearLayout {
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // Ignore taps while another window covers this one.
            setFilterTouchesWhenObscured(true)
        }
        if (withTitle) {
            box.addView(rows.text(rows.str(R.string.perm_disclosure_title), 22f, bold = true))
        }
        listOf(R.string.perm_disclosure_bullet_1,
               R.string.perm_disclosure_bullet_2,
               R.string.perm_disclosure_bullet_3).forEach { res ->
            box.addView(rows.text("\u2022 ${rows.str(res)}", 15f).apply {
                layoutParams = rows.wide(10)
            })
        }
        box.addView(rows.text(rows.str(R.string.perm_disclosure_body), 15f, R.color.muted).apply {
            layoutParams = rows.wide(14)
        })
        // The restricted-setting help goes last, below the body, and only when
        // needsRestrictedHelp() is true.
        if (needsRestrictedHelp(activity)) addRestrictedHelp(activity, rows, box)
        return box
    }

    /** Explains the restricted-setting lock and links to App info. */
    fun addRestrictedHelp(activity: Activity, rows: Rows, box: LinearLayout) {
        box.addView(rows.text(rows.str(R.string.perm_restricted_help), 14f, R.color.warn).apply {
            layoutParams = rows.wide(14)
        })
        box.addView(rows.buttons(
            rows.button(R.string.perm_open_app_info, false) { start(activity, appInfoIntent(activity)) },
            spacing = 8))
    }

    /** Keeps the buttons disabled for {@link DISCLOSURE_WAIT_MS} and ignores taps
     *  on them while they are covered. */
    fun holdButtons(vararg buttons: View) {
        for (b in buttons) {
            // Dimmed and disabled so the disclosure is on screen for at least DISCLOSURE_WAIT_MS
            // before anyone can act on it.
            b.isEnabled = false
            b.alpha = 0.5f
            b.setFilterTouchesWhenObscured(true)
        }
        // Posted to the main looper, so the buttons are re-enabled on the UI thread.
        Handler(Looper.getMainLooper()).postDelayed({
            for (b in buttons) { b.isEnabled = true; b.alpha = 1f }
        }, DISCLOSURE_WAIT_MS)
    }

    // The asks ------------------------------------------------------------------

    /**
     * Shows the disclosure first; agreeing opens the accessibility settings,
     * declining turns the service off.
     */
    fun askAccessibility(activity: Activity) {
        if (activity.isFinishing || activity.isDestroyed) return
        val rows = Rows(activity)
        val body = disclosureView(activity, rows, withTitle = false)
        lateinit var notNow: Button
        lateinit var agree: Button
        // Placeholder handlers. The real ones dismiss the dialog, so they are set below, once the
        // dialog exists.
        notNow = rows.button(R.string.ui_not_now, false) { }
        agree = rows.button(R.string.perm_disclosure_agree) { }
        body.addView(rows.buttons(notNow, agree, spacing = 18))
        val pad = rows.dp(24)
        body.setPadding(pad, rows.dp(8), pad, rows.dp(8))

        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.perm_disclosure_title)
            .setView(ScrollView(activity).also { it.addView(body) })
            .create()
        notNow.setOnClickListener {
            // Declining turns the running service off before the dialog closes.
            declineAccessibility()
            dialog.dismiss()
        }
        agree.setOnClickListener {
            // The dialog closes before the accessibility settings open.
            dialog.dismiss()
            start(activity, accessibilityIntent())
        }
        // The wait starts when the dialog appears, not when it is built.
        dialog.setOnShowListener { holdButtons(notNow, agree) }
        dialog.show()
    }

    /** Turns the blocker's accessibility service off if it is running. */
    fun declineAccessibility() {
        // A null instance means the service is not running. Any failure to disable it is ignored.
        try { BlockerService.instance?.disableSelf() } catch (e: RuntimeException) {}
    }

    fun askListener(activity: Activity) {
        explain(activity, R.string.perm_listener, R.string.perm_listener_explainer,
            R.string.perm_turn_on_listener, restricted = true) {
            // Tries the per-listener detail page first, with the listener list page as the
            // fallback.
            start(activity, listenerIntent(activity), NotificationCounter.settingsIntent())
        }
    }

    fun askUsage(activity: Activity) {
        explain(activity, R.string.perm_usage, R.string.perm_usage_explainer,
            R.string.perm_allow_usage, restricted = false) {
            start(activity, UsageAccess.settingsIntent())
        }
    }

    fun askNotifications(activity: Activity) {
        // 33+ without the runtime permission: explain, then ask for it.
        // Otherwise the switch lives in the app's notification settings.
        if (Build.VERSION.SDK_INT >= 33 &&
            activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) {
            // A finishing activity cannot host the dialog.
            if (activity.isFinishing) return
            AlertDialog.Builder(activity)
                .setMessage(R.string.perm_notifications_rationale)
                .setNegativeButton(R.string.ui_not_now, null)
                .setPositiveButton(R.string.perm_allow) { _, _ ->
                    activity.requestPermissions(
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
                }
                .show()
            return
        }
        // If the app's notification settings page is missing, App info is opened instead.
        start(activity, appNotificationsIntent(activity), appInfoIntent(activity))
    }

    /** Call from the activity's onRequestPermissionsResult: once the system no
     *  longer shows its prompt, open the settings page instead. */
    fun onNotificationsResult(activity: Activity, granted: Boolean) {
        if (granted || Build.VERSION.SDK_INT < 33) return
        // After a denial, false here means the system will not show its prompt again, so settings
        // is the only way left to turn notifications on.
        if (!activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            start(activity, appNotificationsIntent(activity), appInfoIntent(activity))
        }
    }

    private fun explain(
        activity: Activity, title: Int, text: Int, go: Int,
        restricted: Boolean, onGo: () -> Unit,
    ) {
        // A finishing or destroyed activity cannot host the dialog, so nothing is shown.
        if (activity.isFinishing || activity.isDestroyed) return
        val rows = Rows(activity)
        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(rows.text(rows.str(text), 15f))
            // The help is added only when the caller allows it and the install needs it.
            if (restricted && needsRestrictedHelp(activity)) addRestrictedHelp(activity, rows, this)
            val pad = rows.dp(24)
            setPadding(pad, rows.dp(8), pad, 0)
        }
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(ScrollView(activity).also { it.addView(body) })
            .setNegativeButton(R.string.ui_not_now, null)
            .setPositiveButton(go) { _, _ -> onGo() }
            .show()
    }
}
