package com.beltavex.app.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.beltavex.app.Pro
import com.beltavex.app.R
import com.beltavex.app.core.DayAppRow
import com.beltavex.app.core.Feature
import com.beltavex.app.core.Formats
import com.beltavex.app.core.TimerSetting
import com.beltavex.app.data.Db
import com.beltavex.app.data.PolicyRepo
import com.beltavex.app.data.UsageRepo
import com.beltavex.app.enforce.Timers
import com.beltavex.app.usage.AppCatalog

/**
 * The apps used today or in the last 7 days, sorted by time, opens or notifications, each with
 * its app timer's progress; then the app and category timers.
 */
class AppsPage(activity: Activity, host: PageHost) : Page(activity, host) {

    /** [today] and [week] are the used apps' rows; [labels] covers them and the app timers. */
    private class Model(
        val today: List<DayAppRow>, val week: List<DayAppRow>, val labels: Map<String, String>,
        val timers: List<TimerSetting>, val unlimited: Boolean,
    )

    private lateinit var rangeChips: List<TextView>
    private lateinit var sortChips: List<TextView>
    private lateinit var list: LinearLayout
    private lateinit var timerBox: LinearLayout
    private val timers = TimerUi(activity, rows) { change(it) }

    /** False for today, true for the last 7 days. */
    private var week = false
    /** 0 time, 1 opens, 2 notifications. */
    private var sort = 0
    /** The last read; a chip tap redraws it without reading again. */
    private var model: Model? = null

    override fun build() {
        // A row of range chips and a row of sort chips above the list; the timers follow it.
        rangeChips = listOf(R.string.apps_range_today, R.string.apps_range_7).mapIndexed { i, id ->
            rows.chip(rows.str(id)) { week = i == 1; draw() }
        }
        sortChips = listOf(R.string.apps_sort_time, R.string.apps_sort_opens, R.string.apps_sort_notifs)
            .mapIndexed { i, id -> rows.chip(rows.str(id)) { sort = i; draw() } }
        content.addView(rows.buttons(rangeChips.toTypedArray(), 0))
        content.addView(rows.buttons(sortChips.toTypedArray(), 0))
        content.addView(rows.header(R.string.apps_all))
        list = rows.listCard()
        content.addView(list)
        timerBox = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        content.addView(timerBox)
    }

    override fun onShow() = change()

    /** Runs [write] on the writer, then reads again and redraws. */
    private fun change(write: ((SQLiteDatabase) -> Unit)? = null) {
        val app = activity.applicationContext
        // write waits for the writer thread, so the read after it sees the change. A failed write
        // draws nothing.
        load({ write?.let { w -> Db.get(app).write(w) }; read(app, it) }) { model = it; draw() }
    }

    private fun read(app: Context, db: SQLiteDatabase): Model {
        val today = UsageRepo.today(db)
        val excluded = AppCatalog.excluded(app)
        // An app counts as used with any time, open or notification in the range.
        fun used(rows: List<DayAppRow>) =
            rows.filter { it.pkg !in excluded && (it.fgS > 0 || it.opens > 0 || it.notifs > 0) }
        // The 7 days end today, so the week's apps include today's and their labels cover both lists.
        val week = used(UsageRepo.appTotals(db, today - 6, today))
        val timers = Timers.settings(db)
        val pkgs = week.map { it.pkg } + timers.filter { it.kind == PolicyRepo.TIMER_APP }.map { it.target }
        return Model(used(UsageRepo.appRows(db, today)), week, pkgs.associateWith { AppCatalog.label(app, it) },
            timers, Pro.allows(app, Feature.UNLIMITED_TIMERS))
    }

    private fun draw() {
        // The chips are set before the model check, so a tap shows even before the first read ends.
        rangeChips.forEachIndexed { i, c -> rows.setChip(c, (i == 1) == week) }
        sortChips.forEachIndexed { i, c -> rows.setChip(c, i == sort) }
        val m = model ?: return
        list.removeAllViews()
        val shown = (if (week) m.week else m.today).sortedByDescending {
            when (sort) { 1 -> it.opens; 2 -> it.notifs; else -> it.fgS }
        }
        if (shown.isEmpty()) list.addView(rows.text(rows.str(R.string.apps_none), 14f, R.color.muted).apply {
            setPadding(rows.dp(16), rows.dp(16), rows.dp(16), rows.dp(16))
        })
        // Timer progress is always today's use, even in the 7-day view, since timers are daily.
        val usedToday = m.today.associate { it.pkg to it.fgS.toLong() }
        for (r in shown) {
            val t = m.timers.firstOrNull { it.kind == PolicyRepo.TIMER_APP && it.target == r.pkg }
            list.addView(appRow(m.labels[r.pkg] ?: r.pkg, Formats.duration(r.fgS.toLong()),
                if (r.notifs > 0) rows.str(R.string.apps_row, r.opens, r.notifs)
                else rows.str(R.string.apps_row_no_notifs, r.opens),
                when {
                    t == null -> null
                    !t.enabled -> rows.str(R.string.apps_timer_off)
                    else -> rows.str(R.string.apps_timer_progress, Formats.duration(usedToday[r.pkg] ?: 0L),
                        Formats.duration(t.limitMin * 60L))
                },
            ) { rows.open(AppDetailActivity.intent(activity, r.pkg)) })
        }
        drawTimers(m)
    }

    private fun drawTimers(m: Model) {
        timerBox.removeAllViews()
        val (apps, cats) = m.timers.partition { it.kind == PolicyRepo.TIMER_APP }
        timerBox.addView(rows.header(R.string.apps_timers))
        val card = rows.card()
        for (t in apps) timers.row(card, m.labels[t.target] ?: t.target, t)
        // Without Pro, one app timer and no category limits (EnforcementPolicy.appTimersKept).
        if (!m.unlimited) card.addView(rows.text(rows.str(R.string.apps_free_timer_note), 13f, R.color.muted))
        // Add shows with Pro, or while no app timer exists yet.
        if (m.unlimited || apps.isEmpty()) card.addView(rows.buttons(rows.button(R.string.apps_add_timer) { add(m) }))
        timerBox.addView(card)
        // The category section shows only once a category limit exists.
        if (cats.isEmpty()) return
        timerBox.addView(rows.header(R.string.apps_category_limits))
        val catCard = rows.card()
        for (t in cats) timers.row(catCard, AppCatalog.categoryLabel(activity, t.target), t)
        timerBox.addView(catCard)
    }

    /** Picks an app of the last 7 days or a category without a timer, then edits its new timer. */
    private fun add(m: Model) {
        if (!rows.canShowDialog()) return
        val taken = m.timers.map { it.kind to it.target }.toSet()
        // Categories are offered only with Pro; anything that already has a timer is left out.
        val targets = m.week.map { PolicyRepo.TIMER_APP to it.pkg } +
            (if (m.unlimited) AppCatalog.CATEGORIES.map { PolicyRepo.TIMER_CAT to it } else emptyList())
        val free = targets.filter { it !in taken }
        val names = free.map { (kind, target) ->
            if (kind == PolicyRepo.TIMER_APP) m.labels[target] ?: target
            else rows.str(R.string.apps_category_limit, AppCatalog.categoryLabel(activity, target))
        }
        AlertDialog.Builder(activity)
            .setTitle(R.string.apps_pick_app)
            .setItems(names.toTypedArray()) { _, i -> timers.edit(names[i], free[i].first, free[i].second, null) }
            .setNegativeButton(R.string.ui_cancel, null)
            .show()
    }

    /** [name] and its [sub] line and [timer] progress, its [time] on the right. */
    private fun appRow(name: String, time: String, sub: String, timer: String?, onClick: () -> Unit): View {
        val texts = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(rows.text(name, 16f))
            addView(rows.text(sub, 13f, R.color.muted))
            if (timer != null) addView(rows.text(timer, 13f, R.color.accent))
        }
        return LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = rows.dp(56)
            setPadding(rows.dp(16), rows.dp(10), rows.dp(16), rows.dp(10))
            addView(texts, LinearLayout.LayoutParams(0, -2, 1f))
            addView(rows.text(time, 15f, R.color.accent))
            setOnClickListener { onClick() }
        }
    }
}
