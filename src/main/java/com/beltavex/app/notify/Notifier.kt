/*
 * Posts and cancels the app's notifications and tracks whether the accessibility blocker has gone
 * off. Each public poster builds its text from resources and hands a builder lambda to post, which
 * creates the channels, checks canPost and calls notify, returning false rather than throwing when
 * anything fails. Taps into MainActivity come from main, where a Link entry fixes the request
 * code, tab and extra flags. The blocker notice uses a private preferences file: blockingOn
 * records that the service was seen enabled, and blockingOff needs that flag plus the last-posted
 * time before it posts. checkBlocking chooses between the two.
 */
package com.beltavex.app.notify

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.text.format.DateFormat
import android.util.Log
import com.beltavex.app.BlockerService
import com.beltavex.app.MainActivity
import com.beltavex.app.R
import com.beltavex.app.core.DayMath
import com.beltavex.app.core.Formats
import com.beltavex.app.core.WeeklyReport
import com.beltavex.app.core.ZoneSpans
import com.beltavex.app.ui.AppDetailActivity
import java.time.ZoneId

/**
 * Posts the app's notifications.
 *
 * Everything here goes through one gate: [canPost]. If the OS will not show
 * notifications — or, from API 33, we are not allowed to — nothing posts.
 *
 * Intents into MainActivity are built from [Link], so the tab and extras
 * stay in one place.
 */
object Notifier {

    // Notification ids.
    const val ID_REPORT = 1
    /**
     * Each kind of notice has its own id, so posting it again replaces the earlier one of that
     * kind; timer warnings add a tag, so several can share one id.
     */
    const val ID_WIND_DOWN = 2
    const val ID_MORNING = 3
    const val ID_TIMER = 4
    const val ID_FOCUS = 5
    const val ID_FOCUS_DONE = 6
    const val ID_BLOCKING_OFF = 7

    private const val TAG = "NoScrollNotify"
    /**
     * Private preferences file holding only the blocker flags: the seen-on flag below and the
     * last-posted time kept in KEY_BLOCKING_POSTED_MS.
     */
    private const val STATE_FILE = "noscroll_notify"
    private const val KEY_BLOCKING_SEEN = "blocking_seen_on"

    // Three days.
    internal const val BLOCKING_GAP_MS = 259_200_000L

    /**
     * Title and body come from WeeklyReport. A tap opens the week tab with the report extra set,
     * and the result is whether the notice was handed to the system.
     */
    fun weeklyReport(context: Context, report: WeeklyReport.Report): Boolean {
        val title = WeeklyReport.title(report)
        val body = WeeklyReport.body(report)
        return post(context, Channels.REPORT, ID_REPORT) {
            setSmallIcon(R.drawable.ic_stat_report)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(Notification.BigTextStyle().bigText(body))
                .setContentIntent(main(context, Link.REPORT))
                .setAutoCancel(true)
        }
    }

    /**
     * minutesLeft picks the plural form and fills the title. startMin is formatted as a clock time
     * in the user's 12- or 24-hour setting and named in the body.
     */
    fun windDown(
        context: Context,
        minutesLeft: Int,
        apps: List<String>,
        startMin: Int,
        startNow: Boolean,
    ): Boolean {
        val r = context.resources
        val title = r.getQuantityString(R.plurals.notify_winddown_title, minutesLeft, minutesLeft)
        val bed = Formats.clock(startMin, DateFormat.is24HourFormat(context))
        // Three cases: no apps gives the plain text; one app gives its name and the time; two or
        // more go through appList, so three names read as one joined phrase.
        val body = if (apps.isEmpty()) context.getString(R.string.notify_winddown_body_plain)
        else if (apps.size == 1) context.getString(R.string.notify_winddown_body_one, apps[0], bed)
        else context.getString(R.string.notify_winddown_body, appList(context, apps), bed)

        return post(context, Channels.REMINDERS, ID_WIND_DOWN) {
            setSmallIcon(R.drawable.ic_stat_bedtime)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(Notification.BigTextStyle().bigText(body))
                .setCategory(Notification.CATEGORY_REMINDER)
                .setContentIntent(main(context, Link.FOCUS))
                .setAutoCancel(true)
            // The optional action sends the START_BEDTIME broadcast to AlarmReceiver directly from
            // the notification, without opening the app.
            if (startNow) {
                addAction(
                    action(
                        context, R.drawable.ic_stat_bedtime, R.string.notify_winddown_start_now,
                        startBedtime(context),
                    ),
                )
            }
        }
    }

    /**
     * For example, keptNights 0 shows only the night's duration, while keptNights 3 appends the
     * plural sentence built with count 3.
     */
    fun morningSummary(context: Context, nightS: Long, keptNights: Int): Boolean {
        var body = context.getString(R.string.notify_morning_night, Formats.duration(nightS))
        if (keptNights > 0) {
            body += " " + context.resources.getQuantityString(
                R.plurals.notify_morning_kept, keptNights, keptNights,
            )
        }
        return post(context, Channels.REMINDERS, ID_MORNING) {
            setSmallIcon(R.drawable.ic_stat_bedtime)
                .setContentTitle(context.getString(R.string.notify_morning_title))
                .setContentText(body)
                .setStyle(Notification.BigTextStyle().bigText(body))
                .setContentIntent(main(context, Link.WEEK))
                .setAutoCancel(true)
        }
    }

    fun timerWarning(
        context: Context,
        kind: String,
        target: String,
        name: String,
        minutesLeft: Int,
    ): Boolean {
        // minutesLeft chooses the plural form and is also its first format argument; name is the
        // second.
        val body = context.resources.getQuantityString(R.plurals.notify_timer_left, minutesLeft, minutesLeft, name)
        // An app timer opens the detail screen for that app; a category
        // lands on the app list.
        val intent = if (kind == "app") appDetail(context, target) else main(context, Link.APPS)
        // The tag is kind and target joined by a colon, for example "category:social". Warnings
        // for different targets stay side by side, and a new warning for the same target replaces
        // the old one.
        return post(context, Channels.REMINDERS, ID_TIMER, tag = timerTag(kind, target)) {
            setSmallIcon(R.drawable.ic_stat_timer)
                .setContentText(body)
                .setStyle(Notification.BigTextStyle().bigText(body))
                .setCategory(Notification.CATEGORY_REMINDER)
                .setContentIntent(intent)
                .setAutoCancel(true)
        }
    }

    /**
     * Builds the same tag as timerWarning, so it removes only that target's warning.
     */
    fun cancelTimerWarning(context: Context, kind: String, target: String) =
        cancel(context, ID_TIMER, tag = timerTag(kind, target))

    /**
     * untilMs becomes a minute of day in the system time zone and is shown as a clock time.
     * Ongoing and alert-once let repeated calls refresh the notice without sounding again.
     */
    fun focusOngoing(context: Context, untilMs: Long): Boolean {
        val until = Formats.clock(
            DayMath.minuteOfDay(untilMs, ZoneSpans.of(ZoneId.systemDefault())),
            DateFormat.is24HourFormat(context),
        )
        val title = context.getString(R.string.notify_focus_until, until)
        return post(context, Channels.FOCUS, ID_FOCUS) {
            setSmallIcon(R.drawable.ic_stat_focus)
                .setContentTitle(title)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setCategory(Notification.CATEGORY_STATUS)
                .setContentIntent(main(context, Link.FOCUS))
                .addAction(
                    action(
                        context, R.drawable.ic_stat_focus, R.string.notify_focus_end,
                        main(context, Link.END_FOCUS),
                    ),
                )
        }
    }

    fun cancelFocus(context: Context) = cancel(context, ID_FOCUS)

    fun focusDone(context: Context, minutes: Int): Boolean {
        // The ongoing notification is no longer true; clear it before
        // saying so.
        cancelFocus(context)
        val body = context.resources.getQuantityString(R.plurals.notify_focus_done, minutes, minutes)
        return post(context, Channels.REMINDERS, ID_FOCUS_DONE) {
            setSmallIcon(R.drawable.ic_stat_focus)
                .setContentText(body)
                .setStyle(Notification.BigTextStyle().bigText(body))
                .setContentIntent(main(context, Link.TODAY))
                .setAutoCancel(true)
        }
    }

    /**
     * Posts a notice that the blocker is off, but only once it has been seen
     * on before, and at most once per [BLOCKING_GAP_MS].
     *
     * @return whether a notice was posted by this call.
     */
    fun blockingOff(context: Context): Boolean {
        // The preferences file and the cancel are reached through the application context, so the
        // caller's context is not held.
        val app = context.applicationContext
        if (isBlockerEnabled(app)) return false

        val state = state(app)
        // Never seen on: nothing has been turned off yet.
        if (!state.getBoolean(KEY_BLOCKING_SEEN, false)) return false

        val now = System.currentTimeMillis()
        val lastAt = state.getLong(KEY_BLOCKING_POSTED_MS, 0L)
        // Due when nothing was ever posted (0), when the clock moved back before lastAt, or when
        // the gap has passed. Posted at T, a call at T plus two days returns false and one at T
        // plus three days posts again.
        val due = lastAt == 0L || now < lastAt || now - lastAt >= BLOCKING_GAP_MS
        if (!due) return false

        val posted = post(app, Channels.STATUS, ID_BLOCKING_OFF) {
            setSmallIcon(R.drawable.ic_stat_status)
                .setContentText(app.getString(R.string.notify_blocking_off))
                .setStyle(Notification.BigTextStyle().bigText(app.getString(R.string.notify_blocking_off)))
                .setCategory(Notification.CATEGORY_STATUS)
                .setContentIntent(accessibilitySettings(app))
                .setAutoCancel(true)
        }
        // The time is saved only after a real post, so a notice blocked by canPost is tried again
        // on the next call instead of waiting out the gap.
        if (posted) state.edit().putLong(KEY_BLOCKING_POSTED_MS, now).apply()
        return posted
    }

    /** The blocker is on: remember it was seen on and clear any "is off" notice. */
    fun blockingOn(context: Context) {
        val app = context.applicationContext
        val state = state(app)
        // First sight of it on: from here on, it going off is news.
        if (!state.getBoolean(KEY_BLOCKING_SEEN, false)) state.edit().putBoolean(KEY_BLOCKING_SEEN, true).apply()
        // Runs on every call, not just the first, so a stale "is off" notice goes as soon as the
        // blocker is seen on.
        cancel(app, ID_BLOCKING_OFF)
    }

    /**
     * Entry point that keeps the seen-on flag and the "is off" notice in step with the current
     * setting.
     */
    internal fun checkBlocking(context: Context) {
        if (isBlockerEnabled(context)) blockingOn(context) else blockingOff(context)
    }

    /** Is our accessibility service among the enabled ones. */
    fun isBlockerEnabled(context: Context): Boolean {
        val mine = ComponentName(context, BlockerService::class.java)
        // The setting is a colon-separated list of flattened component names. A failed read, or no
        // setting at all, counts as not enabled.
        val flat = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
        } catch (_: RuntimeException) {
            null
        } ?: return false
        val splitter = TextUtils.SimpleStringSplitter(':')
        splitter.setString(flat)
        // Each entry is unflattened and compared with this app's BlockerService component; an
        // entry that cannot be parsed yields null and matches nothing.
        return splitter.any { ComponentName.unflattenFromString(it) == mine }
    }

    /** Posting is useful only when the app is allowed to AND the channel
     *  has not been silenced. Checked every time, never cached. */
    fun canPost(context: Context, channel: String): Boolean {
        // Without a NotificationManager nothing can be shown, so the answer is false.
        val manager = manager(context) ?: return false
        return try {
            if (!manager.areNotificationsEnabled()) return false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
            // A channel that does not exist yet does not block posting; only one the user set to
            // IMPORTANCE_NONE does.
            val notificationChannel = manager.getNotificationChannel(channel)
            // A channel the user switched off.
            notificationChannel == null || notificationChannel.importance != NotificationManager.IMPORTANCE_NONE
        } catch (_: RuntimeException) {
            false
        }
    }

    /**
     * A null tag matches only notices posted without a tag, so timer warnings need their tag to be
     * cancelled. Failures are logged and dropped.
     */
    fun cancel(context: Context, id: Int, tag: String? = null) {
        try {
            manager(context)?.cancel(tag, id)
        } catch (e: RuntimeException) {
            Log.w(TAG, "cancel $id: ${e.javaClass.simpleName}")
        }
    }

    private fun post(
        context: Context,
        channelId: String,
        id: Int,
        tag: String? = null,
        build: Notification.Builder.() -> Unit,
    ): Boolean {
        val app = context.applicationContext
        // Channels are created before the check and before building, so the channel lookup in
        // canPost and the notice itself find the channel in place on first use.
        Channels.ensure(app)
        if (!canPost(app, channelId)) return false
        return try {
            val manager = manager(app) ?: return false
            // The caller's lambda runs on a builder already bound to the channel, so posters set
            // only content, style and actions.
            val builder = Notification.Builder(app, channelId).apply(build)
            manager.notify(tag, id, builder.build())
            true
        } catch (e: SecurityException) {
            // Between the check and the call the permission can change.
            Log.w(TAG, "notify $id: not allowed")
            false
        } catch (e: RuntimeException) {
            Log.w(TAG, "notify $id: ${e.javaClass.simpleName}")
            false
        }
    }

    private fun manager(context: Context): NotificationManager? =
        context.getSystemService(NotificationManager::class.java)

    /**
     * Internal so other code in the module reads and writes the same preferences file.
     */
    internal fun state(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(STATE_FILE, Context.MODE_PRIVATE)

    private fun timerTag(kind: String, target: String) = "$kind:$target"

    /**
     * Up to three names are joined by fixed strings. With more, the first two are named and the
     * rest counted: five names give count 3, which chooses the plural form and fills its third
     * argument.
     */
    private fun appList(context: Context, names: List<String>): String = when (names.size) {
        0 -> ""
        1 -> names[0]
        2 -> context.getString(R.string.notify_apps_two, names[0], names[1])
        3 -> context.getString(R.string.notify_apps_three, names[0], names[1], names[2])
        else -> context.resources.getQuantityString(
            R.plurals.notify_apps_more, names.size - 2, names[0], names[1], names.size - 2,
        )
    }

    /** Where each content intent into MainActivity lands: request code,
     *  tab, and which extra flags it carries. */
    private enum class Link(val code: Int, val tab: String, val report: Boolean = false, val endFocus: Boolean = false) {
        /**
         * Request codes differ per entry, so WEEK and REPORT, which share a tab, keep separate
         * PendingIntents and their extras do not overwrite each other under FLAG_UPDATE_CURRENT.
         */
        TODAY(1, Notifier.TAB_TODAY),
        WEEK(2, Notifier.TAB_WEEK),
        REPORT(3, Notifier.TAB_WEEK, report = true),
        APPS(4, Notifier.TAB_APPS),
        FOCUS(5, Notifier.TAB_FOCUS),
        END_FOCUS(6, Notifier.TAB_FOCUS, endFocus = true),
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward rather than stacking a
     * second one; the tab and any flags travel as extras.
     */
    private fun main(context: Context, link: Link): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK,
            )
            .putExtra(EXTRA_TAB, link.tab)
        if (link.report) intent.putExtra(EXTRA_REPORT, true)
        if (link.endFocus) intent.putExtra(EXTRA_END_FOCUS, true)
        return PendingIntent.getActivity(
            context, link.code, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * The package name's hash is the request code, so each app's detail link is its own
     * PendingIntent.
     */
    private fun appDetail(context: Context, packageName: String): PendingIntent {
        val intent = AppDetailActivity.intent(context, packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return PendingIntent.getActivity(
            context, packageName.hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * The intent never changes, so it is created once and not updated.
     */
    private fun accessibilitySettings(context: Context): PendingIntent {
        val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return PendingIntent.getActivity(
            context, REQ_ACCESSIBILITY, intent,
            PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * An explicit broadcast to AlarmReceiver, which tells it apart by this action string.
     */
    private fun startBedtime(context: Context): PendingIntent {
        val intent = Intent(context, AlarmReceiver::class.java)
            .setAction("com.beltavex.app.notify.START_BEDTIME")
        return PendingIntent.getBroadcast(
            context, REQ_START_BEDTIME, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * Wraps an icon resource, a string resource and an intent into a notification button.
     */
    private fun action(context: Context, icon: Int, title: Int, intent: PendingIntent): Notification.Action =
        Notification.Action.Builder(Icon.createWithResource(context, icon), context.getString(title), intent).build()

    /**
     * Extra keys that main puts on intents into MainActivity.
     */
    const val EXTRA_TAB = "tab"
    const val EXTRA_REPORT = "report"
    const val EXTRA_END_FOCUS = "endFocus"

    const val TAB_TODAY = "today"
    const val TAB_WEEK = "week"
    const val TAB_APPS = "apps"
    const val TAB_FOCUS = "focus"
    const val TAB_YOU = "you"

    /**
     * Request codes for the two fixed PendingIntents outside the Link table.
     */
    private const val REQ_ACCESSIBILITY = 7

    private const val REQ_START_BEDTIME = 8

    /**
     * Holds the wall-clock time of the last posted blocker-off notice, which blockingOff checks
     * against BLOCKING_GAP_MS.
     */
    private const val KEY_BLOCKING_POSTED_MS = "blocking_off_posted_ms"

}
