/*
 * Builds and refreshes the "You" tab, which covers account and website features, daily goals, the
 * weekly report schedule, permission status, privacy controls and app details. build() adds each
 * section once, in screen order, and keeps the rows and text views it needs later in lateinit
 * fields. onShow() then redraws those views from Prefs, the alarm settings, live permission checks
 * and the active rule config, so build() must run before onShow(). Slower work, such as reading
 * stats, checking sign-in or deleting stats, runs off the main thread, and its results come back
 * to the UI through load() or the main-looper Handler.
 */
package com.beltavex.app.ui

import android.app.Activity
import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.beltavex.app.BuildConfig
import com.beltavex.app.Prefs
import com.beltavex.app.R
import com.beltavex.app.account.Account
import com.beltavex.app.account.AuthFlow
import com.beltavex.app.config.ActiveConfig
import com.beltavex.app.core.DayMath
import com.beltavex.app.core.Feature
import com.beltavex.app.core.Formats
import com.beltavex.app.core.GoalSuggester
import com.beltavex.app.data.UsageRepo
import com.beltavex.app.enforce.ZenController
import com.beltavex.app.notify.Alarms
import java.time.DayOfWeek
import java.time.format.TextStyle
import java.util.Locale

/**
 * The "You" tab: account, features on the website, goals, report, permissions,
 * privacy and information about the app.
 */
class YouPage(activity: Activity, host: PageHost) : Page(activity, host) {

    companion object {
        /**
         * Stored in the "noscroll" SharedPreferences file, not through Prefs, and read with a
         * default of true, so rules auto-update until the user turns the switch off.
         */
        const val KEY_RULES_AUTO_UPDATE = "rules_auto_update"

        /**
         * Screen-time choices in seconds, in half-hour steps: 2 * 1800 = 3600 s (1 h) up to 16 *
         * 1800 = 28800 s (8 h).
         */
        private val SCREEN_GOALS = (2..16).map { it * 1800L }
        private val PICKUP_GOALS = listOf(20, 30, 40, 50, 60, 70, 80, 90, 100, 120, 150, 200, 250, 300)
        /**
         * Minutes per day; 0 is shown as the "none" label, and any other value is converted to
         * seconds for Formats.duration, for example 45 becomes 2700.
         */
        private val SOCIAL_LIMITS = listOf(0, 15, 30, 45, 60, 90, 120, 180)
        /**
         * Focus goals in minutes, shown with the plain minutes string rather than as a duration.
         */
        private val FOCUS_GOALS = listOf(15, 25, 30, 45, 60, 90, 120, 180, 240)

        /** How many recent days of stats the goal suggestion uses. */
        private const val SUGGEST_DAYS = 14
        /**
         * Both the privacy policy row and the contact row open this same path through
         * AuthFlow.openPage.
         */
        private const val PRIVACY_PATH = "/noscroll/privacy"
    }

    private val prefs = Prefs(activity)
    private val alarms = Alarms.Settings(activity)
    /**
     * Lets work done on Account.bg post its UI updates back to the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Checked on every call so that clock text follows the device's 12/24-hour setting at the time
     * it is drawn.
     */
    private fun is24() = DateFormat.is24HourFormat(activity)

    /**
     * Set in build() and read in onShow(); touching these before build() throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var account: AccountSection
    private lateinit var pro: ProSection

    private lateinit var usageRow: Rows.StatusRow
    private lateinit var accessRow: Rows.StatusRow
    private lateinit var notifRow: Rows.StatusRow
    /**
     * Nullable because the Do Not Disturb row is created only on Android 10 and later.
     */
    private var dndRow: Rows.StatusRow? = null
    private lateinit var listenerRow: Rows.StatusRow

    private lateinit var arrives: TextView
    private lateinit var rulesLine: TextView
    private lateinit var deleteAccount: Button

    /**
     * The order of the calls below is the order of the sections on screen.
     */
    override fun build() {
        content.addView(rows.header(R.string.you_account).apply { layoutParams = rows.wide(8, 8) })
        account = AccountSection(activity)
        content.addView(account.view, rows.wide())

        content.addView(rows.header(R.string.you_features_website))
        pro = ProSection(activity)
        content.addView(pro.view, rows.wide())

        buildGoals()
        buildReport()
        buildPermissions()
        buildPrivacy()
        buildAbout()
    }

    private fun buildGoals() {
        content.addView(rows.header(R.string.you_goals))
        val card = rows.listCard()
        card.addView(rows.choiceRow(
            rows.str(R.string.you_goal_screen), null, SCREEN_GOALS,
            { prefs.goalScreenS }, { prefs.goalScreenS = it },
            { Formats.duration(it) },
        ))
        card.addView(rows.choiceRow(
            rows.str(R.string.you_goal_pickups), null, PICKUP_GOALS,
            { prefs.goalUnlocks }, { prefs.goalUnlocks = it },
            { rows.str(R.string.you_goal_pickups_value, it) },
        ))
        card.addView(rows.choiceRow(
            rows.str(R.string.you_goal_social), null, SOCIAL_LIMITS,
            { prefs.dailyLimitMin }, { prefs.dailyLimitMin = it },
            { if (it == 0) rows.str(R.string.you_goal_none) else Formats.duration(it * 60L) },
            Feature.SOCIAL_LIMIT,
        ))
        card.addView(rows.choiceRow(
            rows.str(R.string.you_goal_focus), null, FOCUS_GOALS,
            { prefs.goalFocusMin }, { prefs.goalFocusMin = it },
            { rows.str(R.string.ui_minutes, it) },
        ))
        // A lone, non-primary button that starts suggestGoals().
        card.addView(rows.buttons(arrayOf(rows.button(R.string.you_suggest_goals, false) { suggestGoals() }), 4).apply {
            setPadding(rows.dp(16), 0, rows.dp(16), rows.dp(8))
        })
        content.addView(card)
    }

    /** Suggests goals from the recent days' stats; the "Use these" button saves them. */
    private fun suggestGoals() {
        load({
            val now = System.currentTimeMillis()
            // Today's day index comes from DayMath using the time zones that UsageRepo reports for
            // now.
            val today = DayMath.dayOf(now, UsageRepo.zones(it, now))
            // Covers the SUGGEST_DAYS full days before today and leaves out the partial current
            // day: if today is day 1000, this reads days 986 through 999.
            val days = UsageRepo.stats(it, today - SUGGEST_DAYS, today - 1)
            // The social limit goes in as seconds (30 min becomes 1800). The suggested goals and
            // the averages travel together as a Pair to the UI block.
            GoalSuggester.suggest(days, prefs.dailyLimitMin * 60L) to GoalSuggester.averages(days)
        }) { (goals, avg) ->
            if (!rows.canShowDialog()) return@load
            // A null average means the recent stats give nothing to suggest from, so the dialog
            // shows the "none" text and gets no "Use these" button.
            val text = if (avg == null) rows.str(R.string.onb_goals_none)
            else rows.str(R.string.you_suggest_text,
                Formats.duration(goals.screenS), goals.unlocks)
            val dialog = AlertDialog.Builder(activity)
                .setTitle(R.string.you_suggest_goals)
                .setMessage(text)
                .setNegativeButton(R.string.ui_cancel, null)
            if (avg != null) dialog.setPositiveButton(R.string.you_suggest_use) { _, _ ->
                if (rows.locked()) return@setPositiveButton
                prefs.goalScreenS = goals.screenS
                prefs.goalUnlocks = goals.unlocks
                // Redraws the goal rows so that they show the values just saved.
                rows.refreshAll()
            }
            dialog.show()
        }
    }

    private fun buildReport() {
        content.addView(rows.header(R.string.you_report))
        val card = rows.listCard()
        card.addView(rows.switchRow(
            rows.str(R.string.you_report_on), null,
            { alarms.reportOn },
        ) { alarms.reportOn = it; reportChanged() })
        // Days are 0..6 with 0 as Monday; dayName maps them through DayOfWeek.of(day + 1), so 6
        // becomes Sunday.
        card.addView(rows.choiceRow(
            rows.str(R.string.you_report_day), null, (0..6).toList(),
            { alarms.reportDay }, { alarms.reportDay = it; reportChanged() },
            { dayName(it) },
        ))
        card.addView(rows.actionRow(
            rows.str(R.string.you_report_time),
            { Formats.clock(alarms.reportMin, is24()) },
        ) { refresh ->
            if (!rows.canShowDialog()) return@actionRow
            val cur = alarms.reportMin
            // The report time is stored as minutes since midnight: 19:30 is saved as 19 * 60 + 30
            // = 1170, and it opens again as 1170 / 60 = 19 and 1170 % 60 = 30.
            TimePickerDialog(activity, { _, h, m ->
                alarms.reportMin = h * 60 + m
                // refresh() updates this row's own time label, and reportChanged() then re-arms
                // the alarm and rewrites the "arrives" line.
                refresh()
                reportChanged()
            }, cur / 60, cur % 60, is24()).show()
        })
        arrives = rows.text("", 13f, R.color.muted).apply {
            setPadding(rows.dp(16), rows.dp(4), rows.dp(16), rows.dp(12))
        }
        card.addView(arrives)
        content.addView(card)
    }

    /** Index 0 is Monday. */
    fun dayName(day: Int): String =
        DayOfWeek.of(day + 1).getDisplayName(TextStyle.FULL, Locale.getDefault())

    private fun reportChanged() {
        // Every change to the report's on/off state, day or time re-arms the alarms, so the
        // schedule follows the new settings.
        Alarms.rearmSoon(activity)
        drawArrives()
    }

    private fun drawArrives() {
        // The text is still rewritten while hidden, so it is already current when the report is
        // switched on.
        arrives.visibility = if (alarms.reportOn) View.VISIBLE else View.GONE
        arrives.text = rows.str(R.string.you_report_arrives,
            "${dayName(alarms.reportDay)} ${Formats.clockShort(alarms.reportMin, is24())}")
    }

    private fun buildPermissions() {
        content.addView(rows.header(R.string.you_permissions))
        val card = rows.listCard()
        usageRow = rows.statusRow(rows.str(R.string.perm_usage), rows.str(R.string.perm_usage_sub))
        accessRow = rows.statusRow(rows.str(R.string.perm_accessibility), rows.str(R.string.perm_accessibility_sub))
        notifRow = rows.statusRow(rows.str(R.string.perm_notifications), rows.str(R.string.perm_notifications_sub))
        listenerRow = rows.statusRow(rows.str(R.string.perm_listener), rows.str(R.string.perm_listener_sub))
        card.addView(usageRow.view)
        card.addView(accessRow.view)
        card.addView(notifRow.view)
        card.addView(listenerRow.view)
        // The DND access row is added only on Android 10 and later; drawPermissions skips it when
        // dndRow is null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val row = rows.statusRow(rows.str(R.string.perm_dnd), rows.str(R.string.perm_dnd_sub))
            dndRow = row
            card.addView(row.view)
        }
        content.addView(card)
    }

    private fun drawPermissions() {
        val on = rows.str(R.string.perm_status_on)
        val off = rows.str(R.string.perm_status_off)
        val fix = rows.str(R.string.perm_fix)

        val hasUsage = Perms.usageGranted(activity)
        usageRow.set(if (hasUsage) on else off, hasUsage, fix) { Perms.askUsage(activity) }

        // For accessibility, notifications and the listener, the fix label is passed only when the
        // permission is missing, so granted rows show no action.
        val hasAccess = Perms.accessibilityOn(activity)
        accessRow.set(if (hasAccess) on else off, hasAccess,
            if (!hasAccess) fix else null) { Perms.askAccessibility(activity) }

        val hasNotif = Perms.notificationsOn(activity)
        notifRow.set(if (hasNotif) on else off, hasNotif,
            if (!hasNotif) fix else null) { Perms.askNotifications(activity) }

        val hasListener = Perms.listenerOn(activity)
        listenerRow.set(if (hasListener) on else off, hasListener,
            if (!hasListener) fix else null) { Perms.askListener(activity) }

        // The "Do Not Disturb" row exists only from Android 10 on.
        dndRow?.let { row ->
            val hasDnd = ZenController.hasAccess(activity)
            // DND access is granted on a system settings screen, which ZenController provides as
            // an intent.
            row.set(if (hasDnd) on else off, hasDnd, fix) {
                rows.open(ZenController.accessIntent())
            }
        }
    }

    private fun buildPrivacy() {
        content.addView(rows.header(R.string.you_privacy))
        val intro = rows.card().apply {
            addView(rows.text(rows.str(R.string.you_privacy_summary), 14f))
        }
        content.addView(intro)

        val card = rows.listCard(8)
        // This local prefs is a SharedPreferences file and hides the Prefs field of the same name
        // inside this method.
        val prefs = activity.getSharedPreferences("noscroll", Context.MODE_PRIVATE)
        card.addView(rows.switchRow(
            rows.str(R.string.you_auto_rules), rows.str(R.string.you_auto_rules_sub),
            { prefs.getBoolean(KEY_RULES_AUTO_UPDATE, true) },
        ) { prefs.edit().putBoolean(KEY_RULES_AUTO_UPDATE, it).apply() })
        card.addView(rows.actionRow(rows.str(R.string.you_privacy_policy), { null }, null, false) {
            AuthFlow.openPage(activity, PRIVACY_PATH)
        })
        content.addView(card)

        // Starts hidden; onShow() shows it only after the background sign-in check returns true.
        deleteAccount = rows.button(R.string.you_delete_account, false) {
            AccountSection.confirmDeleteAccount(activity)
        }.apply { visibility = View.GONE }
        content.addView(rows.buttons(arrayOf(
            rows.button(R.string.you_delete_stats, false) { confirmDeleteStats() },
            deleteAccount,
        )))
    }

    private fun confirmDeleteStats() {
        // Does nothing while the page is locked or a dialog can't be shown.
        if (!rows.canShowDialog() || rows.locked()) return
        // The background task and the toast use the application context, not the activity.
        val appContext = activity.applicationContext
        AlertDialog.Builder(activity)
            .setMessage(R.string.account_delete_stats_confirm)
            .setNegativeButton(R.string.account_cancel, null)
            .setPositiveButton(R.string.account_delete) { _, _ ->
                Account.bg.execute {
                    // If deleting stats throws, the notice is not cleared; on any exception the
                    // task returns without a toast or a refresh.
                    try {
                        UsageRepo.deleteAllStats(appContext)
                        Account.clearNotice(appContext)
                    } catch (_: Exception) {
                        return@execute
                    }
                    // Back on the main thread, onShow() reloads every section only when the page
                    // is visible.
                    main.post {
                        Toast.makeText(appContext, R.string.you_stats_deleted, Toast.LENGTH_SHORT).show()
                        if (visible) onShow()
                    }
                }
            }
            .show()
    }

    private fun buildAbout() {
        content.addView(rows.header(R.string.you_about))
        val card = rows.listCard()
        card.addView(rows.text(rows.str(R.string.you_version, BuildConfig.VERSION_NAME), 15f).apply {
            setPadding(rows.dp(16), rows.dp(12), rows.dp(16), 0)
        })
        rulesLine = rows.text("", 13f, R.color.muted).apply {
            setPadding(rows.dp(16), rows.dp(2), rows.dp(16), rows.dp(8))
        }
        card.addView(rulesLine)

        card.addView(rows.actionRow(rows.str(R.string.you_how), { null }, null, false) {
            if (!rows.canShowDialog()) return@actionRow
            AlertDialog.Builder(activity)
                .setTitle(R.string.you_how)
                .setMessage(R.string.you_how_text)
                .setPositiveButton(R.string.ui_ok, null)
                .show()
        })
        // The subtitle comes from a lambda, like the other action rows, so it is produced when the
        // row is drawn.
        card.addView(rows.actionRow(rows.str(R.string.you_contact), { rows.str(R.string.you_contact_sub) }) {
            AuthFlow.openPage(activity, PRIVACY_PATH)
        })
        content.addView(card)
    }

    private fun drawRules() {
        val rules = ActiveConfig.current()
        // Version 0 means the built-in rules are in use; otherwise the tester flag picks the test
        // wording, so tester version 12 shows the test string with 12.
        rulesLine.text = when {
            rules.version == 0 -> rows.str(R.string.you_rules_builtin)
            rules.tester -> rows.str(R.string.you_rules_version_test, rules.version)
            else -> rows.str(R.string.you_rules_version, rules.version)
        }
    }

    /**
     * Everything is redrawn on each show, so changes made elsewhere, such as a permission granted
     * in system settings, appear when the user comes back.
     */
    override fun onShow() {
        account.refresh()
        pro.refresh()
        rows.refreshAll()
        drawArrives()
        drawPermissions()
        drawRules()

        val appContext = activity.applicationContext
        // Signed-in state is checked through load() with the application context, and the result
        // sets the visibility of the delete-account button.
        load({ Account.isSignedIn(appContext) }) { deleteAccount.visibility = if (it) View.VISIBLE else View.GONE }
    }
}
