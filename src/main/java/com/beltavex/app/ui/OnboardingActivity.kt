package com.beltavex.app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.beltavex.app.Prefs
import com.beltavex.app.R
import com.beltavex.app.core.DayStats
import com.beltavex.app.core.Formats
import com.beltavex.app.core.GoalSuggester
import com.beltavex.app.data.Db
import com.beltavex.app.data.Kv
import com.beltavex.app.data.UsageRepo

/**
 * First-start setup, one step at a time: welcome (or what's new after an update), the four
 * grants, the daily goals and the account note. "Get started" marks onboarding done.
 */
class OnboardingActivity : Activity() {

    companion object {
        /** True when started after an update rather than a fresh install. */
        private const val EXTRA_UPDATED = "com.beltavex.app.extra.UPDATED"
        private const val STATE_STEP = "onb.step"
        /** Welcome, the four grants, the goals and the account note. */
        private const val STEPS = 7
        /** The index of the goals step. */
        private const val GOALS = 5
        /** Days before today the suggested goals come from. */
        private const val SUGGEST_DAYS = 14

        fun intent(context: Context, updated: Boolean): Intent =
            Intent(context, OnboardingActivity::class.java).putExtra(EXTRA_UPDATED, updated)
    }

    private val rows = Rows(this)
    /** One bar per step, filled up to the current one. */
    private lateinit var stepper: LinearLayout
    private lateinit var stepLabel: TextView
    /** The current step's content, rebuilt on every [show]. */
    private lateinit var body: LinearLayout
    private var step = 0

    // The goals being picked; null until the suggestion has been read.
    private var goalsText: String? = null
    private var screenS = 0L
    private var unlocks = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity goes back to the step it was on.
        step = savedInstanceState?.getInt(STATE_STEP) ?: 0
        val pad = rows.dp(24)
        // The bars are left out for TalkBack; the step label says the same in words.
        stepper = LinearLayout(this).apply { importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }
        repeat(STEPS) {
            stepper.addView(View(this), LinearLayout.LayoutParams(0, rows.dp(4), 1f).apply { marginEnd = rows.dp(4) })
        }
        stepLabel = rows.text("", 13f, R.color.muted)
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            addView(stepper, rows.wide())
            addView(stepLabel, rows.wide(8))
            addView(body, rows.wide(20))
        }
        setContentView(ScrollView(this).apply { isFillViewport = true; addView(page) })
        Insets.apply(findViewById(android.R.id.content))
    }

    // Grants are made in Settings, so each return redraws the step.
    override fun onResume() {
        super.onResume()
        show(step)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_STEP, step)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Perms opens the settings once the system no longer shows its prompt; the step redraws either way.
        if (requestCode == Perms.REQUEST_NOTIFICATIONS) {
            Perms.onNotificationsResult(
                this, grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED,
            )
            show(step)
        }
    }

    /** Shows step [to]: fills the bars up to it and builds that step's body. */
    private fun show(to: Int) {
        step = to
        for (i in 0 until STEPS) {
            stepper.getChildAt(i).setBackgroundColor(getColor(if (i <= to) R.color.accent else R.color.divider))
        }
        stepLabel.text = rows.str(R.string.onb_step, to + 1, STEPS)
        body.removeAllViews()
        when (to) {
            0 -> intro()
            // Steps 1 to 4 are the grants; accessibility shows the full disclosure on the page.
            1 -> grant(R.string.onb_usage_title, R.string.perm_usage_sub, R.string.onb_usage_done,
                Perms.usageGranted(this)) { Perms.askUsage(this) }
            2 -> accessibility()
            3 -> grant(R.string.onb_notifications_title, R.string.perm_notifications_sub, R.string.perm_status_on,
                Perms.notificationsOn(this)) { Perms.askNotifications(this) }
            4 -> grant(R.string.onb_listener_title, R.string.perm_listener_sub, R.string.onb_listener_done,
                Perms.listenerOn(this)) { Perms.askListener(this) }
            GOALS -> goals()
            else -> account()
        }
    }

    private fun intro() {
        val updated = intent.getBooleanExtra(EXTRA_UPDATED, false)
        title(if (updated) R.string.onb_whats_new_title else R.string.onb_welcome_title)
        line(rows.str(if (updated) R.string.onb_whats_new_text else R.string.onb_welcome_text))
        // Nothing to turn on here, so only Continue.
        body.addView(rows.buttons(nav(true, null)), rows.wide(24))
    }

    /** A grant step: [title] and [text], the [done] line once [granted], and Turn on until then. */
    private fun grant(title: Int, text: Int, done: Int, granted: Boolean, ask: () -> Unit) {
        title(title)
        line(rows.str(text))
        if (granted) line(rows.str(done), R.color.ok)
        body.addView(rows.buttons(nav(granted, rows.button(R.string.perm_turn_on, onClick = ask))), rows.wide(24))
    }

    /** The disclosure on the page; its buttons are held like the dialog's. */
    private fun accessibility() {
        val on = Perms.accessibilityOn(this)
        body.addView(Perms.disclosureView(this, rows, withTitle = true))
        if (on) line(rows.str(R.string.onb_access_done), R.color.ok)
        val buttons = nav(on, rows.button(R.string.perm_disclosure_agree) {
            Perms.start(this, Perms.accessibilityIntent())
        })
        if (!on) Perms.holdButtons(*buttons)
        body.addView(rows.buttons(buttons), rows.wide(24))
    }

    /** The goals step: the recent average if any, then Less and More for the screen and pickup goals. */
    private fun goals() {
        title(R.string.onb_goals_title)
        val text = goalsText
        // Until the suggestion has been read, loadGoals reads it and then shows this step again.
        if (text == null) return loadGoals()
        line(text)
        val card = rows.card(16)
        card.addView(goalRow(R.string.onb_goal_screen, { Formats.duration(screenS) }) {
            // 15 minutes a step, within the suggester's bounds.
            screenS = (screenS + it * 900).coerceIn(GoalSuggester.MIN_SCREEN_S, GoalSuggester.MAX_SCREEN_S)
        })
        card.addView(goalRow(R.string.onb_goal_pickups, { rows.str(R.string.you_goal_pickups_value, unlocks) }) {
            // 5 pickups a step, within the suggester's pickup bounds.
            unlocks = (unlocks + it * 5).coerceIn(GoalSuggester.MIN_UNLOCKS, GoalSuggester.MAX_UNLOCKS)
        })
        body.addView(card)
        body.addView(rows.buttons(rows.button(R.string.onb_save_goals) {
            // While strict bedtime locks the settings the goals are not saved, but the step still moves on.
            if (!rows.locked()) {
                val prefs = Prefs(this)
                prefs.goalScreenS = screenS
                prefs.goalUnlocks = unlocks
            }
            show(step + 1)
        }), rows.wide(24))
    }

    /** Suggests goals from the days before today; no days give the defaults. */
    private fun loadGoals() {
        Db.get(this).readAsync({ db ->
            // A failed read counts as no days.
            try {
                val today = UsageRepo.today(db)
                UsageRepo.stats(db, today - SUGGEST_DAYS, today - 1)
            } catch (e: RuntimeException) { emptyList<DayStats>() }
        }) { days ->
            if (isFinishing || isDestroyed) return@readAsync
            val goals = GoalSuggester.suggest(days)
            screenS = goals.screenS
            unlocks = goals.unlocks
            val avg = GoalSuggester.averages(days)
            goalsText = when {
                avg == null -> rows.str(R.string.onb_goals_none)
                avg.second == null -> rows.str(R.string.onb_goals_avg_no_pickups, Formats.duration(avg.first))
                else -> rows.str(R.string.onb_goals_avg, Formats.duration(avg.first), avg.second)
            }
            // Shown only if the goals step is still the current one.
            if (step == GOALS) show(GOALS)
        }
    }

    /** [label] over Less, the value and More; [change] gets -1 or 1. */
    private fun goalRow(label: Int, value: () -> String, change: (Int) -> Unit): View {
        val shown = rows.text(value(), 17f, R.color.accent, bold = true)
        val less = rows.button(R.string.onb_less, false) { change(-1); shown.text = value() }
        val more = rows.button(R.string.onb_more, false) { change(1); shown.text = value() }
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, rows.dp(8), 0, rows.dp(8))
            addView(rows.text(rows.str(label), 15f))
            addView(rows.buttons(less, shown, more, spacing = 16))
        }
    }

    private fun account() {
        title(R.string.onb_account_title)
        line(rows.str(R.string.onb_account_text_website))
        body.addView(rows.buttons(rows.button(R.string.onb_get_started) {
            // Only this button marks onboarding done; leaving earlier brings onboarding back the next time
            // the app starts.
            Db.get(this).post { db -> Kv.put(db, Kv.ONBOARDING_DONE, "1") }
            finish()
        }), rows.wide(24))
    }

    /** Continue once [done]; before that Skip and [action]. */
    private fun nav(done: Boolean, action: Button?): Array<Button> =
        if (done || action == null) arrayOf(rows.button(R.string.onb_continue) { show(step + 1) })
        else arrayOf(rows.button(R.string.ui_skip, false) { show(step + 1) }, action)

    private fun title(id: Int) = body.addView(rows.text(rows.str(id), 22f, bold = true))

    private fun line(text: String, color: Int = R.color.muted) =
        body.addView(rows.text(text, 16f, color), rows.wide(12))
}
