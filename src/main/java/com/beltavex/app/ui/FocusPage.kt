package com.beltavex.app.ui

import android.app.Activity
import android.app.AlertDialog
import android.app.StatusBarManager
import android.app.TimePickerDialog
import android.content.ComponentName
import android.database.sqlite.SQLiteDatabase
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.text.format.DateFormat
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.beltavex.app.AdBlockFeature
import com.beltavex.app.Prefs
import com.beltavex.app.R
import com.beltavex.app.TrackedApps
import com.beltavex.app.config.ActiveConfig
import com.beltavex.app.core.EnforcementPolicy
import com.beltavex.app.core.Feature
import com.beltavex.app.core.Formats
import com.beltavex.app.core.ScheduleMath
import com.beltavex.app.data.Db
import com.beltavex.app.data.PolicyRepo
import com.beltavex.app.enforce.Bedtime
import com.beltavex.app.enforce.FocusController
import com.beltavex.app.enforce.FocusTileService
import com.beltavex.app.enforce.ZenController
import com.beltavex.app.notify.Alarms
import com.beltavex.app.usage.AppCatalog
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId

/**
 * The Focus tab: focus sessions and schedules, bedtime, and the blocking settings that
 * enforcement reads.
 */
class FocusPage(activity: Activity, host: PageHost) : Page(activity, host) {

    companion object {
        /** The preset session lengths in minutes, one chip each. */
        private val LENGTHS = listOf(15, 25, 45, 60)
        /** Mindful pause lengths in seconds. */
        private val PAUSE_SECONDS = listOf(3, 5, 10, 15, 30)
        /** 0 turns the break reminder off. */
        private val BREAK_MINUTES = listOf(0, 10, 15, 20, 30, 45, 60)
        /** 0 means no social limit. */
        private val SOCIAL_LIMITS = listOf(0, 15, 30, 45, 60, 90, 120, 180)
    }

    private val prefs = Prefs(activity)
    private val focus = FocusController.Settings(activity)
    private val sleep = Bedtime.Settings(activity)
    private val alarms = Alarms.Settings(activity)
    private val main = Handler(Looper.getMainLooper())

    private fun is24() = DateFormat.is24HourFormat(activity)

    private lateinit var lockedBanner: TextView
    private lateinit var bedtimeBanner: TextView
    private lateinit var idle: LinearLayout
    private lateinit var running: LinearLayout
    private lateinit var left: TextView
    private lateinit var pausing: TextView
    private lateinit var breakButton: Button
    private lateinit var schedules: LinearLayout
    private lateinit var addSchedule: View
    private lateinit var feedRules: LinearLayout
    private lateinit var focusZen: Rows.StatusRow
    private lateinit var bedtimeZen: Rows.StatusRow
    /** Every chip of the session card with a check of whether it is on, so [drawChips] can redraw them. */
    private val chips = ArrayList<Pair<TextView, () -> Boolean>>()
    private lateinit var customChip: TextView
    private lateinit var untilChip: TextView

    /** The chosen end time as minute of day, instead of [FocusController.Settings.defaultMin]. */
    private var untilMin: Int? = null
    /** The running session as last read; null when none runs. */
    private var active: FocusController.Active? = null

    /** Redraws the time left while a session runs and the page shows. */
    private val tick = Runnable { drawLeft() }

    override fun build() {
        // The two banners sit above every section; drawBanners shows each only while it applies.
        lockedBanner = banner(R.color.warn).apply { text = rows.str(R.string.focus_locked_banner) }
        bedtimeBanner = banner(R.color.accent)
        content.addView(lockedBanner)
        content.addView(bedtimeBanner)
        buildSession()
        buildSchedules()
        buildBedtime()
        buildBlocking()
        content.addView(rows.header(R.string.focus_quick_settings))
        content.addView(rows.listCard().apply {
            addView(rows.actionRow(rows.str(R.string.focus_add_tile), { null }) { addTile() })
        })
    }

    private fun banner(color: Int) = rows.text("", 15f, color).apply {
        setBackgroundResource(R.drawable.card)
        setPadding(rows.dp(16), rows.dp(12), rows.dp(16), rows.dp(12))
        layoutParams = rows.wide(8)
    }

    // Focus now -------------------------------------------------------------------------------

    private fun buildSession() {
        content.addView(rows.header(R.string.focus_now))
        val card = rows.card()
        // Idle: pick a length or an end time, then start. Running: the time left, what pauses, end or break.
        idle = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        idle.addView(rows.text(rows.str(R.string.focus_choose), 13f, R.color.muted))
        for (min in LENGTHS) chip(rows.str(R.string.ui_minutes, min),
            { untilMin == null && focus.defaultMin == min }) { setLength(min) }
        customChip = chip(rows.str(R.string.focus_custom),
            { untilMin == null && focus.defaultMin !in LENGTHS }) { askCustom() }
        untilChip = chip("", { untilMin != null }) { askUntil() }
        // Three chips a line fit the narrowest phones.
        for (line in chips.chunked(3)) idle.addView(LinearLayout(activity).apply {
            setPadding(0, rows.dp(8), 0, 0)
            line.forEach { addView(it.first) }
        })
        idle.addView(rows.buttons(rows.button(R.string.focus_start) { start() }))
        card.addView(idle)

        running = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        left = rows.text("", 22f, bold = true)
        pausing = rows.text("", 14f, R.color.muted)
        breakButton = rows.button(R.string.focus_take_break, false) {
            FocusController.takeBreak(activity) { drawFocus(it) }
        }
        running.addView(left)
        running.addView(pausing)
        running.addView(rows.buttons(rows.button(R.string.focus_end) { showEndConfirm() }, breakButton))
        card.addView(running)
        content.addView(card)

        // What focus pauses and its Do Not Disturb switch, with the DND access row that drawZen fills.
        val settings = rows.listCard(8)
        settings.addView(rows.actionRow(rows.str(R.string.focus_what_pauses), { appsLabel(focus.apps) }) { refresh ->
            pickFocusApps(focus.apps) { focus.apps = it; refresh() }
        })
        settings.addView(rows.switchRow(rows.str(R.string.focus_dnd), rows.str(R.string.focus_dnd_sub),
            { focus.dnd }) { focus.dnd = it; ZenController.resyncSoon(activity); drawZen() })
        focusZen = rows.statusRow(rows.str(R.string.perm_dnd), rows.str(R.string.perm_dnd_sub))
        settings.addView(focusZen.view)
        content.addView(settings)
    }

    /** A session chip, registered with its check [on] for [drawChips]. */
    private fun chip(text: String, on: () -> Boolean, onClick: () -> Unit): TextView =
        rows.chip(text, onClick).also { chips += it to on }

    private fun drawChips() {
        // Once a length outside the presets is set, the custom chip shows it.
        customChip.text = if (focus.defaultMin in LENGTHS) rows.str(R.string.focus_custom)
            else rows.str(R.string.ui_minutes, focus.defaultMin)
        untilChip.text = rows.str(R.string.focus_until,
            untilMin?.let { Formats.clockShort(it, is24()) } ?: "\u2026")
        for ((chip, on) in chips) rows.setChip(chip, on())
    }

    /** The default length is a setting: the tile starts focus with it too. */
    private fun setLength(min: Int) {
        if (rows.locked()) return
        focus.defaultMin = min
        untilMin = null
        drawChips()
    }

    private fun askCustom() {
        if (!rows.canShowDialog() || rows.locked()) return
        val input = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            hint = rows.str(R.string.focus_custom_hint)
        }
        AlertDialog.Builder(activity)
            .setTitle(R.string.focus_custom_title)
            .setView(input)
            .setNegativeButton(R.string.ui_cancel, null)
            .setPositiveButton(R.string.ui_ok) { _, _ ->
                // Settings clamps the length to 1..MAX_MIN; text that is not a number is ignored.
                input.text.toString().toIntOrNull()?.let { setLength(it) }
            }
            .show()
    }

    private fun askUntil() {
        if (!rows.canShowDialog()) return
        // The picker opens on the next full hour.
        val now = LocalTime.now().plusHours(1)
        TimePickerDialog(activity, { _, h, m -> untilMin = h * 60 + m; drawChips() },
            now.hour, 0, is24()).show()
    }

    private fun start() {
        val until = untilMin
        val minutes = if (until == null) focus.defaultMin else {
            val now = LocalTime.now()
            // Minutes from now to the chosen time, past midnight if need be. The current minute itself
            // means a full day, which FocusController caps at MAX_MIN.
            Math.floorMod(until - (now.hour * 60 + now.minute), 1440).takeIf { it > 0 } ?: 1440
        }
        untilMin = null
        // The end time is for this start only. A session already running wins over the new one, and
        // the callback draws that one.
        FocusController.start(activity, minutes, PolicyRepo.HOW_MANUAL) { drawFocus(it) }
    }

    /** Re-reads the session; the read can itself start one for a schedule whose window is open. */
    private fun refreshFocus() = FocusController.get(activity) { drawFocus(it) }

    private fun drawFocus(a: FocusController.Active?) {
        active = a
        drawChips()
        idle.visibility = if (a == null) View.VISIBLE else View.GONE
        running.visibility = if (a == null) View.GONE else View.VISIBLE
        // A single paused app is named; more are counted.
        if (a != null) pausing.text = if (a.apps.size == 1)
            rows.str(R.string.focus_paused_one, AppCatalog.label(activity, a.apps[0]))
            else rows.str(R.string.focus_paused_apps, a.apps.size)
        drawLeft()
    }

    private fun drawLeft() {
        main.removeCallbacks(tick)
        val a = active ?: return
        val elapsed = SystemClock.elapsedRealtime()
        // Once the end has passed, a re-read lets the controller finish the session.
        if (elapsed >= a.endsElapsed) return refreshFocus()
        val wall = System.currentTimeMillis()
        // The time left counts whole minutes up, so a new 25-minute session shows 25.
        left.text = if (a.onBreak(elapsed))
            rows.str(R.string.focus_on_break, clockAt(wall + a.breakUntilElapsed - elapsed))
            else rows.str(R.string.focus_left, Formats.durationMs(a.endsElapsed - elapsed + 59_999),
                clockAt(a.untilWall(wall, elapsed)))
        // A break is offered only while breaks are left and none is running.
        breakButton.visibility = if (a.breaksLeft > 0 && !a.onBreak(elapsed)) View.VISIBLE else View.GONE
        // Ticks once a second, only while the page shows; onHide drops the pending tick.
        if (visible) main.postDelayed(tick, 1000)
    }

    private fun clockAt(ms: Long): String {
        val t = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalTime()
        return Formats.clockShort(t.hour * 60 + t.minute, is24())
    }

    /** The end-focus link: ending needs a wait of [EnforcementPolicy.END_FOCUS_CONFIRM_S]. */
    fun showEndConfirm() {
        if (!rows.canShowDialog()) return
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.focus_end_title)
            .setMessage(R.string.focus_end_text)
            .setNegativeButton(R.string.focus_keep, null)
            .setPositiveButton(R.string.focus_end) { _, _ ->
                FocusController.end(activity) { if (visible) refreshFocus() }
            }
            .show()
        val end = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // End stays disabled and shows the seconds left until the wait reaches 0.
        var wait = EnforcementPolicy.END_FOCUS_CONFIRM_S
        val count = object : Runnable {
            override fun run() {
                end.isEnabled = wait == 0
                end.text = if (wait == 0) rows.str(R.string.focus_end) else rows.str(R.string.focus_end_wait, wait)
                if (wait-- > 0) main.postDelayed(this, 1000)
            }
        }
        count.run()
        dialog.setOnDismissListener { main.removeCallbacks(count) }
    }

    /** What [apps] pauses: null stands for the distracting apps. */
    private fun appsLabel(apps: Collection<String>?) =
        if (apps == null) rows.str(R.string.focus_distracting) else rows.str(R.string.focus_chosen, apps.size)

    /** Picks packages among the distracting and feed apps; "use distracting" gives null. */
    private fun pickFocusApps(current: Collection<String>?, set: (Set<String>?) -> Unit) {
        if (!rows.canShowDialog() || rows.locked()) return
        Db.get(activity).readAsync({
            // The list offers the distracting and feed apps installed here plus any already chosen, so a
            // chosen app never drops out of it.
            val distracting = FocusController.distractingApps(activity)
            distracting to ((distracting + FocusController.feedApps())
                .filterTo(mutableSetOf()) { AppCatalog.isInstalled(activity, it) } + current.orEmpty())
                .map { it to (AppCatalog.labelOrNull(activity, it) ?: TrackedApps.name(it)) }
                .sortedBy { it.second.lowercase() }
        }) { result ->
            val (distracting, options) = result ?: return@readAsync
            if (!rows.canShowDialog()) return@readAsync
            // With nothing chosen yet, the distracting apps start ticked.
            val on = options.map { it.first in (current ?: distracting) }.toBooleanArray()
            AlertDialog.Builder(activity)
                .setTitle(R.string.focus_choose_title)
                .setMultiChoiceItems(options.map { it.second }.toTypedArray(), on) { _, i, c -> on[i] = c }
                .setNegativeButton(R.string.ui_cancel, null)
                .setNeutralButton(R.string.focus_use_distracting) { _, _ -> set(null) }
                .setPositiveButton(R.string.ui_ok) { _, _ ->
                    set(options.filterIndexed { i, _ -> on[i] }.map { it.first }.toSet())
                }
                .show()
        }
    }

    // Schedules -------------------------------------------------------------------------------

    private fun buildSchedules() {
        content.addView(rows.header(R.string.focus_schedules))
        schedules = rows.listCard()
        addSchedule = rows.actionRow(rows.str(R.string.focus_add_schedule), { null }, Feature.FOCUS_SCHEDULES) {
            editSchedule(null)
        }
        schedules.addView(addSchedule)
        content.addView(schedules)
    }

    private fun loadSchedules() = load({ PolicyRepo.schedules(it) }) { list ->
        schedules.removeAllViews()
        // The add row is removed with the rest and put back last.
        for (s in list) ruleRow(schedules, s.name, rows.str(R.string.focus_schedule_line,
            rows.days(s.days), Formats.clockShort(s.startMin, is24()), Formats.clockShort(s.endMin, is24())),
            s.enabled, { editSchedule(s) }) { on -> changeSchedules { PolicyRepo.setScheduleEnabled(it, s.id, on) } }
        schedules.addView(addSchedule)
    }

    /** Writes, then redraws; a schedule whose window is open starts focus on the re-read. */
    private fun changeSchedules(write: (SQLiteDatabase) -> Unit) {
        // write waits for the writer, so the re-reads below see the change. Whether the focus DND rule
        // is wanted depends on the schedules' DND switches, hence the resync.
        Db.get(activity).write(write)
        ZenController.resyncSoon(activity)
        loadSchedules()
        refreshFocus()
    }

    /** Edits [old] or, for null, a new schedule; Delete removes it. */
    private fun editSchedule(old: PolicyRepo.FocusSchedule?) {
        if (!rows.canShowDialog() || rows.locked()) return
        // A new schedule: weekdays 9:00 to 17:00, the distracting apps, no DND. Its id 0 makes
        // putSchedule insert it.
        var s = old ?: PolicyRepo.FocusSchedule(0, rows.str(R.string.focus_schedule_default_name),
            ScheduleMath.WEEKDAYS, 9 * 60, 17 * 60, null, false, true)
        val name = EditText(activity).apply {
            setText(s.name)
            hint = rows.str(R.string.focus_schedule_name)
        }
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(rows.dp(8), rows.dp(8), rows.dp(8), 0)
            addView(name)
            addView(rows.actionRow(rows.str(R.string.focus_bedtime_which_nights), { rows.days(s.days) }) { refresh ->
                rows.pickDays(R.string.focus_bedtime_which_nights, s.days) { s = s.copy(days = it); refresh() }
            })
            addView(rows.actionRow(rows.str(R.string.focus_bedtime_starts), { Formats.clock(s.startMin, is24()) }) { refresh ->
                pickTime(s.startMin) { s = s.copy(startMin = it); refresh() }
            })
            addView(rows.actionRow(rows.str(R.string.focus_bedtime_ends), { Formats.clock(s.endMin, is24()) }) { refresh ->
                pickTime(s.endMin) { s = s.copy(endMin = it); refresh() }
            })
            addView(rows.actionRow(rows.str(R.string.focus_schedule_apps), { appsLabel(s.apps) }) { refresh ->
                pickFocusApps(s.apps) { s = s.copy(apps = it?.sorted()); refresh() }
            })
            addView(rows.switchRow(rows.str(R.string.focus_schedule_dnd), null, { s.dnd }) { s = s.copy(dnd = it) })
        }
        val dialog = AlertDialog.Builder(activity)
            .setView(box)
            .setNegativeButton(R.string.ui_cancel, null)
            .setPositiveButton(R.string.ui_ok) { _, _ ->
                // A blank name keeps the one the schedule had.
                val named = s.copy(name = name.text.toString().trim().ifEmpty { s.name })
                changeSchedules { PolicyRepo.putSchedule(it, named) }
            }
        if (old != null) dialog.setNeutralButton(R.string.focus_schedule_delete) { _, _ ->
            changeSchedules { PolicyRepo.deleteSchedule(it, old.id) }
        }
        dialog.show()
    }

    /** A time picker opened on [min], a minute of day; refused while the settings are locked. */
    private fun pickTime(min: Int, set: (Int) -> Unit) {
        if (!rows.canShowDialog() || rows.locked()) return
        TimePickerDialog(activity, { _, h, m -> set(h * 60 + m) }, min / 60, min % 60, is24()).show()
    }

    /** A row_rule row: its switch sets, a tap on the row runs [onClick]. */
    private fun ruleRow(parent: LinearLayout, title: String, sub: String, on: Boolean,
                        onClick: (() -> Unit)?, set: (Boolean) -> Unit) =
        rows.ruleRow(parent, title, sub, on, onClick, set).setPadding(rows.dp(16), rows.dp(10), rows.dp(16), rows.dp(10))

    // Bedtime, wind-down reminder and morning summary -----------------------------------------

    private fun buildBedtime() {
        content.addView(rows.header(R.string.focus_bedtime))
        val card = rows.listCard()
        card.addView(rows.switchRow(rows.str(R.string.focus_bedtime_on), rows.str(R.string.focus_bedtime_on_sub),
            { prefs.sleepEnabled }) { prefs.sleepEnabled = it; bedtimeChanged() })
        card.addView(rows.actionRow(rows.str(R.string.focus_bedtime_starts), { Formats.clock(prefs.sleepStart, is24()) }) { refresh ->
            pickTime(prefs.sleepStart) { prefs.sleepStart = it; refresh(); bedtimeChanged() }
        })
        card.addView(rows.actionRow(rows.str(R.string.focus_bedtime_ends), { Formats.clock(prefs.sleepEnd, is24()) }) { refresh ->
            pickTime(prefs.sleepEnd) { prefs.sleepEnd = it; refresh(); bedtimeChanged() }
        })
        card.addView(rows.actionRow(rows.str(R.string.focus_bedtime_nights), { ScheduleMath.describeDays(prefs.sleepDays) }) { refresh ->
            rows.pickDays(R.string.focus_bedtime_which_nights, prefs.sleepDays) { prefs.sleepDays = it; refresh(); bedtimeChanged() }
        })
        card.addView(rows.actionRow(rows.str(R.string.focus_bedtime_apps), { bedtimeAppsLabel() }) { refresh ->
            pickBedtimeApps(refresh)
        })
        card.addView(rows.switchRow(rows.str(R.string.focus_bedtime_browsers), rows.str(R.string.focus_bedtime_browsers_sub),
            { prefs.sleepBlockBrowsers }) { prefs.sleepBlockBrowsers = it })
        // The DND and grayscale switches both decide whether the bedtime DND rule is wanted, so they
        // redraw its access row.
        card.addView(rows.switchRow(rows.str(R.string.focus_bedtime_dnd), null, { sleep.dnd }) { sleep.dnd = it; drawZen() })
        bedtimeZen = rows.statusRow(rows.str(R.string.perm_dnd), rows.str(R.string.perm_dnd_sub))
        card.addView(bedtimeZen.view)
        card.addView(rows.switchRow(rows.str(R.string.focus_bedtime_grayscale), rows.str(R.string.focus_bedtime_grayscale_sub),
            { sleep.grayscale }) { sleep.grayscale = it; drawZen() })
        card.addView(rows.switchRow(rows.str(R.string.focus_bedtime_unlock), rows.str(R.string.focus_bedtime_unlock_sub),
            { prefs.sleepAllowUnlock }) { prefs.sleepAllowUnlock = it })
        // Strict bedtime may lock the settings while bedtime runs, so the banners are redrawn.
        card.addView(rows.switchRow(rows.str(R.string.focus_strict), rows.str(R.string.focus_strict_sub),
            { prefs.sleepStrict }) { prefs.sleepStrict = it; drawBanners() })
        // The wind-down reminder and the morning summary are alarms, so a change re-arms them.
        card.addView(rows.choiceRow(rows.str(R.string.focus_winddown), null, Alarms.Settings.WINDDOWN_CHOICES,
            { alarms.winddownMin }, { alarms.winddownMin = it; Alarms.rearmSoon(activity) },
            { if (it == 0) rows.str(R.string.ui_off) else rows.str(R.string.focus_winddown_value, it) }))
        card.addView(rows.switchRow(rows.str(R.string.focus_morning), rows.str(R.string.focus_morning_sub),
            { alarms.morningSummary }) { alarms.morningSummary = it; Alarms.rearmSoon(activity) })
        content.addView(card)
    }

    /** The window moved: re-arm its alarms, resync DND, redraw the banners. */
    private fun bedtimeChanged() {
        Alarms.rearmSoon(activity)
        ZenController.resyncSoon(activity)
        drawBanners()
        drawZen()
    }

    /** "All" once every tracked app is chosen, else "None" or the count. */
    private fun bedtimeAppsLabel(): String {
        val chosen = prefs.sleepApps
        return when {
            chosen.isEmpty() -> rows.str(R.string.focus_bedtime_apps_none)
            chosen.containsAll(TrackedApps.names.values) -> rows.str(R.string.focus_bedtime_apps_all)
            else -> rows.str(R.string.focus_bedtime_apps_some, chosen.size)
        }
    }

    /** Bedtime stores the apps' display names (Prefs.sleepApps). */
    private fun pickBedtimeApps(refresh: () -> Unit) {
        if (!rows.canShowDialog() || rows.locked()) return
        val chosen = prefs.sleepApps
        // Names from an earlier choice stay listed even when no longer among the tracked apps.
        val names = (TrackedApps.names.values + chosen).distinct().sortedBy { it.lowercase() }
        val on = names.map { it in chosen }.toBooleanArray()
        AlertDialog.Builder(activity)
            .setTitle(R.string.focus_bedtime_apps)
            .setMultiChoiceItems(names.toTypedArray(), on) { _, i, c -> on[i] = c }
            .setNegativeButton(R.string.ui_cancel, null)
            .setPositiveButton(R.string.ui_ok) { _, _ ->
                prefs.sleepApps = names.filterIndexed { i, _ -> on[i] }.toSet()
                refresh()
            }
            .show()
    }

    // Short-video feeds and blocking ----------------------------------------------------------

    private fun buildBlocking() {
        content.addView(rows.header(R.string.focus_feed_rules))
        // Filled by drawRules on every show.
        feedRules = rows.listCard()
        content.addView(feedRules)
        content.addView(rows.header(R.string.focus_blocking))
        val card = rows.listCard()
        card.addView(rows.switchRow(rows.str(R.string.focus_adult), rows.str(R.string.focus_adult_sub),
            { prefs.blockAdult }) { prefs.blockAdult = it })
        card.addView(rows.switchRow(rows.str(R.string.focus_mindful), rows.str(R.string.focus_mindful_sub),
            { prefs.mindfulPause }) { prefs.mindfulPause = it })
        card.addView(rows.choiceRow(rows.str(R.string.focus_pause_length), null, PAUSE_SECONDS,
            { prefs.pauseSeconds }, { prefs.pauseSeconds = it },
            { rows.str(R.string.ui_seconds, it) }, Feature.MINDFUL_PAUSE))
        card.addView(rows.choiceRow(rows.str(R.string.focus_break_reminder), rows.str(R.string.focus_break_reminder_sub),
            BREAK_MINUTES, { prefs.breakReminderMin }, { prefs.breakReminderMin = it },
            { if (it == 0) rows.str(R.string.ui_off) else rows.str(R.string.ui_minutes, it) }))
        card.addView(rows.choiceRow(rows.str(R.string.focus_social_limit), rows.str(R.string.focus_social_limit_sub),
            SOCIAL_LIMITS, { prefs.dailyLimitMin }, { prefs.dailyLimitMin = it },
            { if (it == 0) rows.str(R.string.ui_off) else Formats.duration(it * 60L) }, Feature.SOCIAL_LIMIT))
        card.addView(rows.switchRow(rows.str(R.string.focus_limit_snooze), rows.str(R.string.focus_limit_snooze_sub),
            { prefs.allowLimitSnooze }) { prefs.allowLimitSnooze = it })
        content.addView(card)
    }

    /** The rules come from the live config, so they are redrawn on every show. */
    private fun drawRules() {
        feedRules.removeAllViews()
        // A rule none of whose apps is installed says so instead of its subtitle.
        for (rule in ActiveConfig.current().rules) ruleRow(feedRules, rule.title,
            if (rule.packages.any { AppCatalog.isInstalled(activity, it) }) rule.subtitle
            else rows.str(R.string.focus_rule_not_installed),
            prefs.isEnabled(rule), null) { prefs.setEnabled(rule, it) }
    }

    // Do Not Disturb access, Quick Settings, banners and ad blocking --------------------------

    /**
     * Each DND access row shows only while its DND rule is wanted but the access is missing or the
     * rule is off in Settings; its button leads to the screen that fixes it.
     */
    private fun drawZen() {
        for ((row, kind) in listOf(focusZen to ZenController.FOCUS, bedtimeZen to ZenController.BEDTIME)) {
            ZenController.status(activity, kind) { status ->
                row.view.visibility = when (status) {
                    ZenController.Status.NEEDS_ACCESS -> {
                        row.set(rows.str(R.string.enforce_zen_needs_access), false, rows.str(R.string.perm_fix)) {
                            rows.open(ZenController.accessIntent())
                        }
                        View.VISIBLE
                    }
                    ZenController.Status.OFF_IN_SETTINGS -> {
                        row.set(rows.str(R.string.enforce_zen_off_in_settings), false, rows.str(R.string.perm_fix)) {
                            rows.open(ZenController.ruleSettingsIntent(activity, kind))
                        }
                        View.VISIBLE
                    }
                    else -> View.GONE
                }
            }
        }
    }

    /** How to add the tile; from Android 13 the system can add it on request. */
    private fun addTile() {
        if (!rows.canShowDialog()) return
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.focus_quick_settings)
            .setMessage(R.string.focus_tile_howto)
            .setNegativeButton(R.string.ui_ok, null)
        if (Build.VERSION.SDK_INT >= 33) dialog.setPositiveButton(R.string.focus_add_tile) { _, _ ->
            activity.getSystemService(StatusBarManager::class.java).requestAddTileService(
                ComponentName(activity, FocusTileService::class.java), rows.str(R.string.tile_focus),
                Icon.createWithResource(activity, R.drawable.ic_tile_focus), activity.mainExecutor) { }
        }
        dialog.show()
    }

    /** The bedtime banner while bedtime runs; the locked banner while strict bedtime locks the settings. */
    private fun drawBanners() {
        val bed = Bedtime.state(activity, System.currentTimeMillis(), SystemClock.elapsedRealtime())
        bedtimeBanner.visibility = if (bed == null) View.GONE else View.VISIBLE
        if (bed != null) bedtimeBanner.text = rows.str(R.string.focus_bedtime_banner, clockAt(bed.untilWall))
        lockedBanner.visibility = if (rows.locked(quiet = true)) View.VISIBLE else View.GONE
    }

    /** The VPN consent's answer: on when granted, else a toast. */
    fun onVpnResult(granted: Boolean) {
        if (!granted) return Toast.makeText(activity, R.string.focus_adblock_vpn_toast, Toast.LENGTH_SHORT).show()
        prefs.adBlockEnabled = true
        AdBlockFeature.start(activity)
    }

    /** Everything is re-read on each show, since rules, DND, schedules and the session change elsewhere. */
    override fun onShow() {
        rows.refreshAll()
        drawBanners()
        drawRules()
        drawZen()
        loadSchedules()
        refreshFocus()
    }

    override fun onHide() = main.removeCallbacks(tick)
}
