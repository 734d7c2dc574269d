/*
 * Builds the week page. The range and phone chips call reload, which reads a Model from the
 * database in read and hands it to draw. draw fills the chart, averages, report and streak cards.
 * The model stays in a field so the chart's selection and bar-label callbacks can map a bar index
 * back to a day later. Bar index 0 is the oldest day of the range and the last index is today, and
 * draw, barLabel and showDay all use that mapping with the days field. days and allPhones are kept
 * across saveState and restoreState.
 */
package com.beltavex.app.ui

import android.app.Activity
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.text.format.DateFormat
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.beltavex.app.Prefs
import com.beltavex.app.R
import com.beltavex.app.core.DayMath
import com.beltavex.app.core.DayQuality
import com.beltavex.app.core.Formats
import com.beltavex.app.core.GoalSuggester
import com.beltavex.app.core.HealthScore
import com.beltavex.app.core.Streaks
import com.beltavex.app.core.WeeklyReport
import com.beltavex.app.data.HistoryRepo
import com.beltavex.app.data.Kv
import com.beltavex.app.data.UsageRepo
import com.beltavex.app.notify.Alarms
import com.beltavex.app.notify.Reports
import com.beltavex.app.ui.charts.BarChartView
import com.beltavex.app.usage.AppCatalog
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.util.Locale

/**
 * Screen time over the last week or 30 days as a bar chart, with the averages
 * for that range, the latest weekly report and the three streaks. Days reported
 * by other phones can be shown as their own bars.
 */
class WeekPage(activity: Activity, host: PageHost) : Page(activity, host) {

    /**
     * Bundle keys that saveState writes for the range and the phone toggle and that restoreState
     * reads back.
     */
    companion object {
        private const val STATE_DAYS = "week.days"
        private const val STATE_PHONES = "week.phones"
        /** Days of history read for the streaks. */
        private const val STREAK_DAYS = 400L
    }

    /** One day on the chart. [screenS] is the screen time in seconds, [score]
     *  null for a day without a score. [goalS] is the goal recorded with the
     *  day, null for a day from another phone. */
    private class Bar(
        val day: Long,
        val screenS: Long,
        val goalS: Long?,
        val score: Int?,
        val scoreJson: String?,
        val q: Int,
        val complete: Boolean,
        /** Which phone this day came from, null for one read on this device. */
        val remoteFrom: String?,
        val topApps: List<Pair<String, Long>>    // label -> seconds
    )

    /**
     * Figures for the selected range up to yesterday. screenS, unlocks and notifs are per-day
     * means, nightS and focusS are totals, and bedKept counts kept bedtimes out of the bedNights
     * nights that have a bedtime result.
     */
    private class Averages(
        val screenS: Long?,
        /** % vs the period before, null when there is nothing to compare with. */
        val changePct: Int?,
        val unlocks: Int?, val notifs: Int?,
        val nightS: Long, val focusS: Long,
        val bedKept: Int, val bedNights: Int
    )

    /**
     * Everything draw needs, built in one read so that all the cards are filled from the same
     * snapshot.
     */
    private class Model(
        val today: Long,
        val bars: List<Bar>,
        val goalS: Long,
        val avg: Averages,
        val hasRemote: Boolean,
        val report: WeeklyReport.Report?,
        /** "Youtube 1h 20m, Chrome 37m", already labelled. */
        val reportTop: String?,
        val nextReportDay: Long?,
        /** (current, best) for the three streaks, in display order. */
        val streaks: List<Pair<Int, Int>>,
        /** First day whose score version differs from the day before it,
         *  null when the version never changed in the range. */
        val rulesChangedDay: Long?
    )

    private lateinit var chart: BarChartView
    private lateinit var dayPanel: LinearLayout
    private lateinit var averages: LinearLayout
    private lateinit var reportCard: LinearLayout
    private lateinit var streakBox: LinearLayout
    private lateinit var versionLine: TextView

    private lateinit var weekChip: TextView
    private lateinit var monthChip: TextView
    private lateinit var phonesChip: TextView

    /**
     * Either 7 or 30. The day mapping of the chart's indexes depends on it.
     */
    private var days = 7
    private var allPhones = false
    /**
     * The last drawn model. It is null until the first draw, and then barLabel and showDay have
     * nothing to work with.
     */
    private var model: Model? = null

    /** Set by [openReport]; cleared when the next draw scrolls to the report. */
    private var openReport = false

    /**
     * Creates the views once. The chips only change fields and call reload, and draw fills the
     * cards.
     */
    override fun build() {
        weekChip = rows.chip(rows.str(R.string.week_range_week)) { setRange(7) }
        monthChip = rows.chip(rows.str(R.string.week_range_30)) { setRange(30) }
        phonesChip = rows.chip(rows.str(R.string.week_all_phones)) {
            allPhones = !allPhones
            reload()
        }
        content.addView(rows.buttons(arrayOf<View>(weekChip, monthChip, phonesChip), 0))

        val chartCard = rows.card(12)
        chart = BarChartView(activity).apply {
            // i is the bar index, where 0 is the oldest day of the range.
            onSelect = { i -> showDay(i) }
            barLabel = { i -> barLabel(i) }
        }
        chartCard.addView(chart, LinearLayout.LayoutParams(-1, rows.dp(180)))

        // Hidden until a drawn model has a day on which the score rules changed.
        versionLine = rows.text("", 13f, R.color.muted).apply { setVisibility(View.GONE) }
        chartCard.addView(versionLine)

        // A live region, so the detail of a selected day is announced.
        dayPanel = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        chartCard.addView(dayPanel, rows.wide(8))
        content.addView(chartCard)

        content.addView(rows.header(R.string.week_averages))
        averages = rows.card()
        content.addView(averages)

        content.addView(rows.header(R.string.week_report))
        reportCard = rows.card()
        content.addView(reportCard)

        content.addView(rows.header(R.string.week_streaks))
        streakBox = rows.card()
        content.addView(streakBox)
    }

    /**
     * Sets the range and reads again. reload also marks the matching chip as selected.
     */
    private fun setRange(n: Int) {
        days = n
        reload()
    }

    /** Asked for by a report link: switches to the week range and scrolls to
     *  the report on the next draw. */
    fun openReport() {
        // The flag is taken by the next draw, whatever range that draw shows.
        openReport = true
        // The new range is only used by the next reload. This method itself does not read or draw.
        if (days == 7) return
        days = 7
    }

    override fun saveState(out: Bundle) {
        out.putInt(STATE_DAYS, days)
        out.putBoolean(STATE_PHONES, allPhones)
    }

    override fun restoreState(state: Bundle) {
        val saved = state.getInt(STATE_DAYS, 7)
        // Any other saved value, such as 14, becomes 7, so the chart only ever uses one of the two
        // chip ranges.
        days = if (saved == 7 || saved == 30) saved else 7
        allPhones = state.getBoolean(STATE_PHONES, false)
    }

    override fun onShow() = reload()

    /**
     * Syncs the chip states with the fields, then loads a model and draws it.
     */
    private fun reload() {
        rows.setChip(weekChip, days == 7)
        rows.setChip(monthChip, days == 30)
        rows.setChip(phonesChip, allPhones)
        val app = activity.applicationContext
        // Copied into locals so read uses the range and toggle of this call, even if the fields
        // change before it runs.
        val n = days
        val all = allPhones
        load({ read(app, it, n, all) }) { draw(it) }
    }

    private fun read(app: Context, db: SQLiteDatabase, days: Int, allPhones: Boolean): Model {
        val now = System.currentTimeMillis()
        // Day numbers are epoch days. DayMath derives today from the current time and the zones
        // that UsageRepo returns.
        val today = DayMath.dayOf(now, UsageRepo.zones(db, now))
        // With days = 7 and today = D, the bars cover D-6 through D, which is seven days.
        val from = today - days + 1
        // One day before from, so the averages cover D-7 through D-1. That is the same length as
        // the range, but it ends yesterday and leaves out today.
        val avgFrom = today - days
        val prefs = Prefs(app)
        val excluded = AppCatalog.excluded(app)

        val records = UsageRepo.records(db, from, today)
        // One table load for the whole range, not one query per bar.
        val apps = UsageRepo.appRows(db, from, today)
        // Label once per package, not once per day it shows up on.
        val labels = HashMap<String, String>()
        fun labelOf(pkg: String): String = labels.getOrPut(pkg) { AppCatalog.label(app, pkg) }

        val bars = ArrayList<Bar>()
        for (r in records) {
            // Keeps the top three apps of the day by foreground time, skipping zero time and
            // excluded packages. A day with no app rows gets an empty list.
            val top = apps[r.day].orEmpty()
                .filter { it.fgS > 0 && it.pkg !in (excluded) }
                .sortedByDescending { it.fgS }
                .take(3)
                .map { labelOf(it.pkg) to it.fgS.toLong() }
            // Days read on this device keep their goal, score sheet and complete flag, and their
            // remoteFrom is null.
            bars += Bar(r.day, r.screenS, r.goalScreenS, r.score, r.scoreJson, r.q, r.complete, null, top)
        }

        // Other phones' days are added only when some are stored; otherwise
        // the toggle stays hidden.
        val hasRemote = HistoryRepo.hasDays(db)
        if (allPhones && hasRemote) {
            // Maps device id to name. An id without a name is shown as the id itself.
            val devices = HistoryRepo.devices(db).associate { it.id to it.name }
            // Only days this device has no record of. They are grouped by day so that several
            // phones reporting the same day become one bar.
            val byDay = HistoryRepo.daysWithoutLocal(db, from, today).groupBy { it.day.toLong() }
            for ((day, rows) in byDay) {
                val summed = HashMap<String, Long>()
                // Adds up each app's time over every phone that reported the day, then keeps the
                // top three.
                for (row in rows) for (a in HistoryRepo.apps(db, row.device, day)) {
                    summed[a.pkg] = (summed[a.pkg] ?: 0L) + a.fgS
                }
                val top = summed.entries.sortedByDescending { it.value }.take(3)
                    .map { labelOf(it.key) to it.value }
                // Screen time is summed over the phones and the quality flags are ORed together,
                // so one partial phone marks the whole bar. complete is always true here, so on
                // the chart only the flags and remoteFrom decide fading.
                bars += Bar(
                    day = day,
                    screenS = rows.sumOf { it.screenS.toLong() },
                    goalS = null,
                    score = rows.singleOrNull()?.score,     // a score only when a single phone reported the day
                    scoreJson = null,
                    q = rows.fold(0) { acc, row -> acc or row.q },
                    complete = true,
                    remoteFrom = rows.map { devices[it.device] ?: it.device }.distinct().joinToString(", "),
                    topApps = top
                )
            }
        }
        // Local and remote days were appended separately, so this puts them back in day order.
        if (bars.size > 1) bars.sortBy { it.day }

        // Averages compare the selected range, up to yesterday, against the
        // same span before it.
        val weekStats = UsageRepo.stats(db, avgFrom, today - 1)
        // The span of the same length just before avgFrom.
        val priorStats = UsageRepo.stats(db, today - days * 2, avgFrom - 1)
        // counted picks which days go into the averages. If no day is picked, the mean is null and
        // the card shows only the no-data text.
        val thisWeek = WeeklyReport.counted(weekStats)
        val lastWeek = WeeklyReport.counted(priorStats)
        // Integer division, so the mean is truncated to whole seconds.
        val avgThis = if (thisWeek.isEmpty()) null else thisWeek.sumOf { it.screenS } / thisWeek.size
        val avgLast = if (lastWeek.isEmpty()) null else lastWeek.sumOf { it.screenS } / lastWeek.size
        // unlocks and notifs are averaged only over the days that have a value, so a missing count
        // does not lower the mean.
        val avg = Averages(
            screenS = avgThis,
            changePct = WeeklyReport.changePct(avgThis, avgLast),
            unlocks = thisWeek.mapNotNull { it.unlocks }.takeIf { it.isNotEmpty() }?.let { it.sum() / it.size },
            notifs = thisWeek.mapNotNull { it.notifs }.takeIf { it.isNotEmpty() }?.let { it.sum() / it.size },
            nightS = thisWeek.sumOf { it.nightS },
            focusS = thisWeek.sumOf { it.focusS },
            bedKept = thisWeek.mapNotNull { it.bedtimeKept }.count { it == 1 },
            bedNights = thisWeek.mapNotNull { it.bedtimeKept }.size
        )

        // lastReportDay gives the day of the latest report, if there is one, and Reports.build
        // rebuilds that report. nextReportDay is asked only when there is no report.
        val lastDay = Reports.lastReportDay(app, now)
        val report = lastDay?.let { Reports.build(app, it) }
        val nextDay = if (report == null) Reports.nextReportDay(app, now) else null

        // The report's top apps, by label, with their daily time.
        val reportTop = report?.topApps?.takeIf { it.isNotEmpty() }?.joinToString(", ") {
            "${labelOf(it.pkg)} ${Formats.duration(it.perDayS)}"
        }

        // Streaks are read over more than a year, not just the bars on screen.
        val streakFrom = today - STREAK_DAYS
        // Stats run from 400 days before today up to yesterday. Today's record, if present, is
        // converted separately and passed on its own.
        val streakStats = UsageRepo.stats(db, streakFrom, today - 1)
        val streakToday = UsageRepo.record(db, today)?.let { UsageRepo.toDayStats(it) }
        val kinds = listOf(
            Triple(Streaks.Kind.UNDER_GOAL, "best_streak_goal", R.string.week_streak_goal),
            Triple(Streaks.Kind.BEDTIME_KEPT, "best_streak_bed", R.string.week_streak_bed),
            Triple(Streaks.Kind.FOCUS_DAYS, "best_streak_focus", R.string.week_streak_focus)
        )
        // The stored best is clamped to 0..100000 before toInt and is passed to best along with
        // the stats.
        val streaks = kinds.map { (kind, key, _) ->
            val seen = (Kv.getLong(db, key) ?: 0L).coerceIn(0L, 100000L).toInt()
            Streaks.current(streakStats, streakToday, kind) to Streaks.best(streakStats, streakToday, kind, seen)
        }

        // Pairs each record that has a score version with its day, in the order UsageRepo returns
        // the records. It yields the day of the first record whose version differs from the one
        // before it: versions 2, 2, 3 on days 10, 11, 12 give day 12.
        val rulesFrom = records.mapNotNull { r -> r.scoreV?.let { r.day to it } }
            .zipWithNext()
            .firstOrNull { (a, b) -> a.second != b.second }?.second?.first

        // goalS is the current goal from Prefs, not a goal recorded with any day. It draws the
        // chart's goal line.
        return Model(today, bars, prefs.goalScreenS, avg, hasRemote, report, reportTop, nextDay, streaks, rulesFrom)
    }

    private fun draw(m: Model) {
        // Stored first, so that selections made after this draw use the new bars.
        this.model = m
        // The phones chip is shown only when other phones' days are stored.
        phonesChip.setVisibility(if (m.hasRemote) View.VISIBLE else View.GONE)
        val use24 = DateFormat.is24HourFormat(activity)
        val byDay = m.bars.associateBy { it.day }
        // Zeros for the days nothing was recorded on (new install, or a gap).
        val range = (m.today - days + 1)..m.today

        // One slot per day of the range, null where there is no bar, so index i is always day
        // today - days + 1 + i.
        val bars = range.map { byDay[it] }

        // Seconds become hours, so 5400 s draws as 1.5 and a missing day as 0. A bar is faded when
        // it is missing, from another phone, incomplete, or flagged partial.
        chart.set(
            values = bars.map { (it?.screenS ?: 0L).toFloat() / 3600f },
            labels = range.map { day ->
                when {
                    // At 7 days every bar is labelled. At 30 days only offsets 0, 7, 14, 21 and 28
                    // from today are labelled, which gives five labels.
                    days == 7 -> shortDay(day)
                    (m.today - day) % 7 == 0L -> shortDate(day)   // sparse at 30 days
                    else -> null
                }
            },
            goal = m.goalS.toFloat() / 3600f,
            faded = bars.withIndex()
                .filterNot { (_, b) -> b != null && b.remoteFrom == null && b.complete && b.q and DayQuality.PARTIAL == 0 }
                .map { it.index }.toSet()
        )

        // Spoken summary of the bars that have data.
        val desc = bars.withIndex()
            .filter { it.value != null }
            .joinToString(", ") { (_, b) -> rows.str(R.string.week_bar_desc_item, longDate(b!!.day), Formats.duration(b.screenS)) }
        // The chart's spoken text lists each day that has data. When no day has data, the no-data
        // text is used instead.
        val span = rows.str(if (days == 7) R.string.week_range_week else R.string.week_range_30)
        chart.describe(rows.str(R.string.week_bars_desc, span, desc.ifEmpty { rows.str(R.string.week_no_data) }))

        dayPanel.removeAllViews()
        // The selection panel is emptied on every draw. When the range has no bars at all, the
        // panel says so.
        if (m.bars.isEmpty()) dayPanel.addView(rows.text(rows.str(R.string.week_no_data), 14f, R.color.muted))

        // Tells from which day on the scores follow changed rules.
        versionLine.setVisibility(if (m.rulesChangedDay != null) View.VISIBLE else View.GONE)
        m.rulesChangedDay?.let {
            versionLine.setText(rows.str(R.string.week_score_rules_changed, longDate(it)))
        }

        drawAverages(m.avg)
        drawReport(m, use24)
        drawStreaks(m)

        // Posted so the scroll runs after the new layout.
        if (openReport) {
            // Cleared before scrolling, so later draws, such as one after a chip tap, do not
            // scroll again.
            openReport = false
            scroll.post { scroll.smoothScrollTo(0, reportCard.top) }
        }
    }

    /** The accessibility label of one bar, as one sentence. */
    private fun barLabel(i: Int): String {
        // Without a model, the bar has no label yet.
        val model = model ?: return ""
        // Maps the index to a day as draw does. A day without a bar is read out as its date with
        // the no-data text.
        val b = model.bars.firstOrNull { it.day == model.today - days + 1 + i }
            ?: return rows.str(R.string.week_bar_desc_item, longDate(model.today - days + 1 + i),
                rows.str(R.string.week_no_data))
        return rows.str(R.string.week_bar_desc_item, longDate(b.day), Formats.duration(b.screenS))
    }

    /**
     * Fills the panel for the selected bar: the date, the caveats, the screen time, the score with
     * its reasons, then the top apps.
     */
    private fun showDay(i: Int) {
        val model = model ?: return
        val day = model.today - days + 1 + i
        val b = model.bars.firstOrNull { it.day == day }
        dayPanel.removeAllViews()
        dayPanel.addView(rows.text(longDate(day), 15f, bold = true))
        if (b == null) {
            dayPanel.addView(rows.text(rows.str(R.string.week_no_data), 14f, R.color.muted))
            return
        }
        val caveats = ArrayList<String>()
        b.remoteFrom?.let { caveats += rows.str(R.string.week_day_from, it) }
        // A legacy day is not also called partial.
        if (b.q and DayQuality.LEGACY != 0) caveats += rows.str(R.string.week_day_legacy)
        else if (b.q and DayQuality.PARTIAL != 0) caveats += rows.str(R.string.week_day_partial)
        // The estimated flag is checked on its own, so it can appear next to either legacy or
        // partial.
        if (b.q and DayQuality.APPROX != 0) caveats += rows.str(R.string.week_day_estimated)
        // The caveats go on one muted line, joined by a middle dot.
        if (caveats.isNotEmpty()) dayPanel.addView(
            rows.text(caveats.joinToString(" \u00b7 "), 13f, R.color.muted))
        dayPanel.addView(rows.text(rows.str(R.string.week_day_screen, Formats.duration(b.screenS)), 14f))
        dayPanel.addView(rows.text(
            b.score?.let { rows.str(R.string.week_day_score, it, HealthScore.label(it)) }
                ?: rows.str(R.string.week_day_no_score),
            14f))
        // The reasons behind the score, good ones marked "+".
        HealthScore.parse(b.scoreJson)?.let { sheet ->
            for ((reason, good) in HealthScore.reasons(sheet).card()) {
                // When reasonText returns null, that reason gets no line.
                HealthScore.reasonText(reason, good, sheet, DateFormat.is24HourFormat(activity))
                    ?.let { dayPanel.addView(rows.text((if (good) "+ " else "- ") + it, 13f,
                        if (good) R.color.ok else R.color.warn)) }
            }
        }
        for ((name, s) in b.topApps) {
            dayPanel.addView(rows.text("$name  ${Formats.duration(s)}", 14f, R.color.muted))
        }
    }

    /**
     * Without a mean, the card shows only the no-data line.
     */
    private fun drawAverages(a: Averages) {
        averages.removeAllViews()
        val mean = a.screenS
        if (mean == null) {
            averages.addView(rows.text(rows.str(R.string.week_no_data), 14f, R.color.muted))
            return
        }
        val change = a.changePct
        // A change of 0 or null shows the plain average. A negative change is shown as a positive
        // number with the "less" text, so -12 becomes 12. The week or 30-day wording is chosen by
        // days.
        val head = when {
            change == null || change == 0 -> rows.str(R.string.week_avg_screen, Formats.duration(mean))
            change < 0 -> rows.str(if (days == 7) R.string.week_avg_screen_less else R.string.week_avg_screen_less_30, Formats.duration(mean), -change)
            else -> rows.str(if (days == 7) R.string.week_avg_screen_more else R.string.week_avg_screen_more_30, Formats.duration(mean), change)
        }
        averages.addView(rows.text(head, 16f, bold = true))
        a.unlocks?.let { averages.addView(rows.text(rows.str(R.string.week_avg_pickups, it), 15f)) }
        a.notifs?.let { averages.addView(rows.text(rows.str(R.string.week_avg_notifs, it), 15f)) }
        averages.addView(rows.text(rows.str(R.string.week_night_total, Formats.duration(a.nightS)), 15f))
        averages.addView(rows.text(rows.str(R.string.week_focus_total, Formats.duration(a.focusS)), 15f))
        // The bedtime line is shown only when at least one night had a result.
        if (a.bedNights > 0) {
            averages.addView(rows.text(rows.str(R.string.week_bedtime_kept, a.bedKept, a.bedNights), 15f))
        }
    }

    /**
     * Without a report, names the weekday of the first report when nextReportDay gave one, and
     * otherwise shows a plain no-report line.
     */
    private fun drawReport(m: Model, use24: Boolean) {
        reportCard.removeAllViews()
        val report = m.report
        if (report == null) {
            val next = m.nextReportDay
            val line = if (next != null)
                rows.str(R.string.week_report_first, weekday(next))
            else
                rows.str(R.string.week_report_none)
            reportCard.addView(rows.text(line, 15f))
            return
        }

        reportCard.addView(rows.text(WeeklyReport.title(report), 17f, bold = true))
        // A trailing "Tap to see your report." is removed from the body when present, and the
        // whitespace left behind is trimmed.
        reportCard.addView(rows.text(
            WeeklyReport.body(report).removeSuffix("Tap to see your report.").trim(),
            14f, R.color.muted))
        m.reportTop?.let {
            reportCard.addView(rows.text(rows.str(R.string.week_report_top, it), 14f)
                .apply { layoutParams = rows.wide(6) })
        }

        val s = report.suggestion
        reportCard.addView(rows.text(s.text, 15f, R.color.accent, bold = true)
            .apply { layoutParams = rows.wide(10) })
        // Only goal and bedtime suggestions that carry a value get a button. KEEP, or a null
        // value, gives no button.
        val button: Button? = when (s.kind) {
            GoalSuggester.Suggestion.Kind.LOWER_GOAL,
            GoalSuggester.Suggestion.Kind.EASIER_GOAL -> s.value
                ?.let { goal -> rows.button(R.string.week_use_goal) {
                    // While rows.locked() is true, the tap does nothing.
                    if (rows.locked()) return@button
                    Prefs(activity).goalScreenS = goal
                    Toast.makeText(activity, R.string.week_goal_saved, Toast.LENGTH_SHORT).show()
                    reload()   // the chart draws THIS goal line, so it has to be redrawn
                } }
            GoalSuggester.Suggestion.Kind.EARLIER_BEDTIME -> s.value?.let { clock ->
                rows.button(rows.str(R.string.week_use_bedtime, Formats.clock(clock.toInt(), use24))) {
                    if (rows.locked()) return@button
                    // The value is stored as the same int clock value that Formats.clock shows on
                    // the button. Alarms.rearmSoon is then called after the new bedtime is saved.
                    Prefs(activity).sleepStart = clock.toInt()
                    Alarms.rearmSoon(activity)
                    Toast.makeText(activity, R.string.week_goal_saved, Toast.LENGTH_SHORT).show()
                    reload()
                }
            }
            GoalSuggester.Suggestion.Kind.KEEP -> null
        }
        button?.let { reportCard.addView(rows.buttons(arrayOf<View>(it), 8)) }
    }

    private fun drawStreaks(m: Model) {
        streakBox.removeAllViews()
        // In the same order as the kinds list in read, so streaks[i] goes with labels[i]. Each
        // string takes the current streak, then the best.
        val labels = listOf(R.string.week_streak_goal, R.string.week_streak_bed, R.string.week_streak_focus)
        m.streaks.forEachIndexed { i, (current, best) ->
            streakBox.addView(rows.text(rows.str(labels[i], current, best), 15f))
        }
    }

    /**
     * Turns an epoch day number into a date.
     */
    private fun date(day: Long): LocalDate = LocalDate.ofEpochDay(day)

    private fun shortDay(day: Long): String =
        date(day).dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.getDefault())

    private fun weekday(day: Long): String =
        date(day).dayOfWeek.getDisplayName(TextStyle.FULL, Locale.getDefault())

    /**
     * Always numeric month/day, such as 3/14, whatever the locale.
     */
    private fun shortDate(day: Long): String = "${date(day).monthValue}/${date(day).dayOfMonth}"

    /**
     * A medium date in the default locale. It is used by the day panel, the bar labels and the
     * version line.
     */
    private fun longDate(day: Long): String =
        date(day).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
}
