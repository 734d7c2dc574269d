package com.beltavex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.SystemClock
import android.text.format.DateFormat
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.beltavex.app.config.ActiveConfig
import com.beltavex.app.core.DayMath
import com.beltavex.app.core.EnforcementPolicy
import com.beltavex.app.core.Formats
import com.beltavex.app.core.ZoneSpans
import com.beltavex.app.data.Counters
import com.beltavex.app.enforce.Bedtime
import com.beltavex.app.enforce.FocusController
import com.beltavex.app.enforce.Timers
import com.beltavex.app.ui.Insets
import java.time.ZoneId

/**
 * The interruption shown over a tracked app.
 *
 * One surface, several voices — the [EXTRA_MODE] extra picks the wording; the layout and button
 * wiring are shared. Every mode can be left, and leaving without an answer is recorded as "left".
 */
class InterruptActivity : Activity() {

    companion object {
        /** Which interruption to show — the [EXTRA_MODE] extra selects one of these. */
        const val MODE_BREAK = "break"       // the pause after a long social-media stretch
        const val MODE_LIMIT = "limit"       // the daily social allowance is spent
        const val MODE_APP_LIMIT = "app_limit" // a single app hit its own daily limit
        const val MODE_PAUSE = "pause"       // a short pause before opening the app
        const val MODE_ADULT = "adult"       // blocked adult content
        const val MODE_BEDTIME = "bedtime"   // the phone is paused for the night
        /** Focus mode is running. */
        const val MODE_FOCUS = "focus"

        const val EXTRA_MODE = "mode"
        /** Serial returned by [opened] for this interruption. */
        const val EXTRA_SERIAL = "serial"
        /** Length of the current uninterrupted session, in milliseconds. */
        const val EXTRA_SESSION_MS = "session_ms"
        const val EXTRA_SOCIAL_S = "social_s"
        const val EXTRA_PKG = "pkg"
        const val EXTRA_NAME = "name"
        /** The end of bedtime or focus, epoch ms — rendered in the copy. */
        const val EXTRA_UNTIL_MS = "until_ms"
        const val EXTRA_USED_S = "used_s"
        const val EXTRA_LIMIT_S = "limit_s"
        /** How many snoozes are left; none hides the snooze button. */
        const val EXTRA_SNOOZES = "snoozes"
        /** Label of the matched app timer, rendered in the copy. */
        const val EXTRA_TIMER_NAME = "timer_name"
        /** The matched timer's kind and target, passed on when it is snoozed. */
        const val EXTRA_TIMER_KIND = "timer_kind"
        const val EXTRA_TIMER_TARGET = "timer_target"
        const val EXTRA_SECONDS = "seconds"
        const val EXTRA_OPENS = "opens"
        /** Whether the bedtime screen offers the delayed unlock button. */
        const val EXTRA_UNLOCK = "unlock"
        /** How many focus breaks are left. */
        const val EXTRA_BREAKS = "breaks"

        /**
         * How long a fresh interruption counts as showing before the activity has confirmed it
         * started (see [started] and [isShowing]).
         */
        private const val START_GRACE_MS = 3000L

        /** One interruption on screen, as the service needs to know about it. */
        private class Shown(
            val serial: Long,
            val mode: String,
            val kind: String,
            val pkg: String?,
            /** When it was raised, by [SystemClock.elapsedRealtime]. */
            val atElapsed: Long,
        ) {
            /** Set once the activity has bound this interruption. */
            var started = false
        }

        /**
         * Process-wide state: at most one interruption is registered at a time, and each new one
         * replaces the last.
         */
        private var lastSerial = 0L
        private var shown: Shown? = null

        /**
         * Records one interruption being raised and returns its serial — the register behind
         * [answer] and [isShowing]. An interruption still registered is counted as "left".
         * Unless the caller already wrote the nudge ([nudgeWritten]), it is written here.
         */
        fun opened(context: Context, mode: String, kind: String, pkg: String?, nudgeWritten: Boolean = false): Long {
            val app = context.applicationContext
            val displaced = shown
            // The displaced interruption gets its "left" before `shown` is overwritten below. Once
            // replaced, its serial can no longer match in answer(), so this is the only outcome it
            // will ever get.
            if (displaced != null) Counters.outcome(app, displaced.kind, displaced.pkg, "left")
            if (!nudgeWritten) Counters.nudge(app, kind, pkg)
            // Serials are pre-incremented, so the first is 1 and 0 is never issued. An intent with
            // no EXTRA_SERIAL reads as 0 and can never answer or confirm a registered
            // interruption.
            val appeared = Shown(++lastSerial, mode, kind, pkg, SystemClock.elapsedRealtime())
            shown = appeared
            return appeared.serial
        }

        /**
         * Records the user's answer to the interruption [serial] and clears it. Stale answers —
         * from an interruption that is no longer registered — are ignored and report `false`.
         */
        fun answer(context: Context, serial: Long, outcome: String): Boolean {
            val current = shown ?: return false
            if (current.serial != serial) return false
            // Clearing before recording makes each interruption take exactly one outcome. A later
            // answer for the same serial (onStop, then onDestroy) finds nothing and returns false.
            shown = null
            Counters.outcome(context.applicationContext, current.kind, current.pkg, outcome)
            return true
        }

        /**
         * Whether an interruption of this [mode]+[pkg] is on screen: once the activity has
         * confirmed it started, or while it is still within [START_GRACE_MS] of being raised.
         */
        fun isShowing(mode: String, pkg: String?, nowElapsed: Long): Boolean {
            val current = shown ?: return false
            if (current.mode != mode || current.pkg != pkg) return false
            if (current.started) return true
            val age = nowElapsed - current.atElapsed
            // Unconfirmed interruptions count as showing only within the grace window. For
            // example, raised at 10_000: now 12_999 is showing, 13_000 is not. A negative age (now
            // earlier than the raise) is also not showing.
            return age in 0 until START_GRACE_MS
        }

        /** Marks the interruption [serial] as actually bound by the activity. */
        private fun started(serial: Long) {
            // Only the currently registered serial is marked. A late bind of an older intent
            // cannot confirm a newer interruption.
            shown?.takeIf { it.serial == serial }?.started = true
        }
    }

    private lateinit var emoji: TextView
    private lateinit var title: TextView
    private lateinit var message: TextView
    private lateinit var primary: Button
    private lateinit var secondary: Button
    private lateinit var tertiary: Button

    /**
     * Stays 0 until bind() reads the intent. Since 0 is never issued, answers before that are
     * ignored.
     */
    private var serial = 0L
    private val countdowns = mutableListOf<CountDownTimer>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActiveConfig.loadAsync(this)
        setContentView(R.layout.activity_interrupt)
        Insets.apply(findViewById<View>(android.R.id.content))

        // Back leaves the interruption the same way the primary button does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and above, back goes through this callback. Older versions reach leave()
            // through onBackPressed.
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
            ) { leave() }
        }

        emoji = findViewById(R.id.emoji)
        title = findViewById(R.id.title)
        message = findViewById(R.id.message)
        primary = findViewById(R.id.primary)
        secondary = findViewById(R.id.secondary)
        tertiary = findViewById(R.id.tertiary)

        bind(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        bind(intent)
    }

    private fun bind(i: Intent) {
        // The activity is reused through onNewIntent. Without cancelling, an old countdown's
        // onFinish could still re-enable a button and overwrite its label from the previous
        // interruption.
        cancelCountdowns()
        // Clears the previous mode's click handlers and restores visibility. Each branch below
        // only hides or rewires what it needs.
        reset()
        serial = i.getLongExtra(EXTRA_SERIAL, 0L)
        // Confirms that this interruption really reached the screen.
        started(serial)
        val pkg = i.getStringExtra(EXTRA_PKG)
        // Name falls back from the explicit extra, to the tracked app's name for the package, to
        // the generic social-media label.
        val name = i.getStringExtra(EXTRA_NAME) ?: pkg?.let(TrackedApps::name) ?: getString(R.string.enforce_social_media)
        val socialToday = Formats.duration(i.getLongExtra(EXTRA_SOCIAL_S, 0L))

        // An intent without a mode is shown as the break interruption.
        when (i.getStringExtra(EXTRA_MODE) ?: MODE_BREAK) {
            MODE_LIMIT -> {
                emoji.text = "🛑"
                title.setText(R.string.enforce_limit_title)
                message.text = paragraphs(
                    getString(
                        R.string.enforce_limit_spent,
                        Formats.duration(i.getLongExtra(EXTRA_USED_S, 0L)),
                        Formats.duration(i.getLongExtra(EXTRA_LIMIT_S, 0L)),
                    ),
                    getString(R.string.enforce_limit_rest),
                )
                primary.text = getString(R.string.enforce_close_app, name)
                primary.setOnClickListener { leave() }
                // The shared social allowance is snoozed with "social" as both kind and target.
                snoozeButton(i.getIntExtra(EXTRA_SNOOZES, 0), "social", "social")
            }
            MODE_APP_LIMIT -> {
                emoji.text = "⏳"
                val timerName = i.getStringExtra(EXTRA_TIMER_NAME) ?: name
                title.text = getString(
                    R.string.enforce_app_limit_title,
                    Formats.duration(i.getLongExtra(EXTRA_LIMIT_S, 0L)),
                    timerName,
                )
                message.text = paragraphs(
                    getString(R.string.enforce_app_limit_today, timerName, Formats.duration(i.getLongExtra(EXTRA_USED_S, 0L))),
                )
                primary.text = getString(R.string.enforce_close_app, name)
                primary.setOnClickListener { leave() }
                // Snoozing needs the matched timer; without it the button is hidden.
                val kind = i.getStringExtra(EXTRA_TIMER_KIND)
                val target = i.getStringExtra(EXTRA_TIMER_TARGET)
                // Both kind and target are needed to snooze a timer. If either is missing, the
                // snooze button is hidden.
                if (kind != null && target != null) {
                    snoozeButton(i.getIntExtra(EXTRA_SNOOZES, 0), kind, target)
                } else {
                    secondary.visibility = View.GONE
                }
            }
            MODE_BEDTIME -> {
                emoji.text = "🌙"
                title.setText(R.string.enforce_bedtime_title)
                message.text = getString(
                    R.string.enforce_bedtime_paused,
                    name,
                    clock(i.getLongExtra(EXTRA_UNTIL_MS, 0L)),
                )
                primary.text = getString(R.string.enforce_bedtime_close)
                primary.setOnClickListener { leave() }
                // The unlock is only offered when allowed, and only after a half-minute wait.
                if (i.getBooleanExtra(EXTRA_UNLOCK, false)) {
                    secondary.setOnClickListener {
                        // The answer is recorded before finish(), so onStop's isFinishing guard
                        // skips its own "left".
                        answer("unlocked")
                        Bedtime.unlock(this)
                        finish()
                    }
                    delayButton(secondary, getString(R.string.enforce_bedtime_unlock), EnforcementPolicy.UNLOCK_DELAY_S)
                } else {
                    secondary.visibility = View.GONE
                }
            }
            MODE_FOCUS -> {
                emoji.text = "🎯"
                title.text = getString(R.string.enforce_focus_title, clock(i.getLongExtra(EXTRA_UNTIL_MS, 0L)))
                message.text = getString(R.string.enforce_focus_paused, name)
                primary.setText(R.string.enforce_focus_go_back)
                primary.setOnClickListener { leave() }

                val breaks = i.getIntExtra(EXTRA_BREAKS, 0)
                // Zero or a missing extra hides the break button.
                if (breaks > 0) {
                    secondary.text = resources.getQuantityString(R.plurals.enforce_focus_break, breaks, breaks)
                    secondary.setOnClickListener {
                        answer("break")
                        FocusController.takeBreak(this)
                        finish()
                    }
                } else {
                    secondary.visibility = View.GONE
                }

                tertiary.visibility = View.VISIBLE
                tertiary.text = getString(R.string.enforce_focus_end)
                // The first tap arms a delayed confirmation; the second ends focus.
                tertiary.setOnClickListener {
                    // The first tap replaces this listener with the real action, then greys the
                    // button out for 10 seconds. Ending focus therefore takes two taps at least 10
                    // seconds apart. reset() on the next bind restores the first-tap behaviour.
                    tertiary.setOnClickListener {
                        answer("ended_focus")
                        FocusController.end(this)
                        finish()
                    }
                    delayButton(tertiary, getString(R.string.enforce_focus_end_confirm), EnforcementPolicy.END_FOCUS_CONFIRM_S)
                }
            }
            MODE_ADULT -> {
                emoji.text = "🚫"
                title.setText(R.string.enforce_adult_title)
                message.setText(R.string.enforce_adult_message)
                primary.setText(R.string.enforce_ok)
                primary.setOnClickListener { leave() }
                secondary.visibility = View.GONE
            }
            MODE_PAUSE -> {
                emoji.text = "🌿"
                title.setText(R.string.enforce_pause_title)
                val opens = i.getIntExtra(EXTRA_OPENS, 0)
                message.text = paragraphs(
                    getString(R.string.enforce_pause_opening, name),
                    if (opens > 0) {
                        resources.getQuantityString(R.plurals.enforce_pause_opens, opens, name, opens)
                    } else {
                        null
                    },
                    getString(R.string.enforce_pause_question),
                    getString(R.string.enforce_social_today, socialToday),
                )
                primary.setText(R.string.enforce_pause_never_mind)
                primary.setOnClickListener { leave() }
                secondary.setOnClickListener {
                    answer("kept_going")
                    // A pass is granted only when both a package and a running service are
                    // available. The "kept_going" answer is recorded either way.
                    if (pkg != null) BlockerService.instance?.grantPass(pkg)
                    finish()
                }
                // The wait defaults to 5 seconds. Zero or less arms the button at once.
                delayButton(secondary, getString(R.string.enforce_open_app, name), i.getIntExtra(EXTRA_SECONDS, 5))
            }
            MODE_BREAK -> {
                emoji.text = "⏰"
                title.setText(R.string.enforce_break_title)
                message.text = paragraphs(
                    getString(
                        R.string.enforce_break_straight,
                        Formats.durationMs(i.getLongExtra(EXTRA_SESSION_MS, 0L)),
                    ),
                    getString(R.string.enforce_break_tips),
                    getString(R.string.enforce_today_so_far, socialToday),
                )
                primary.setText(R.string.enforce_break_take)
                primary.setOnClickListener { leave() }
                secondary.setText(R.string.enforce_break_keep_going)
                secondary.setOnClickListener {
                    answer("kept_going")
                    BlockerService.instance?.onKeptGoing()
                    finish()
                }
            }
            else -> Unit
        }
    }

    /** The snooze button: hidden when no snoozes are left, otherwise armed after a short wait. */
    private fun snoozeButton(snoozes: Int, kind: String, target: String) {
        // Zero or fewer snoozes hides the button entirely, rather than showing it disabled.
        if (snoozes <= 0) {
            secondary.visibility = View.GONE
            return
        }
        secondary.setOnClickListener {
            answer("snoozed")
            Timers.snooze(this, kind, target)
            BlockerService.instance?.onKeptGoing()
            finish()
        }
        delayButton(secondary, resources.getQuantityString(R.plurals.enforce_snooze, snoozes, snoozes), EnforcementPolicy.SNOOZE_DELAY_S)
    }

    /** Clears handlers and restores the default button state — the activity is reused across interruptions. */
    private fun reset() {
        for (button in arrayOf(primary, secondary, tertiary)) {
            button.setOnClickListener(null)
            button.isEnabled = true
            button.alpha = 1f
        }
        secondary.visibility = View.VISIBLE
        tertiary.visibility = View.GONE
    }

    /** Greys out [button], ticking the wait down, then arms it. */
    private fun delayButton(button: Button, label: String, seconds: Int) {
        // Labels the button and returns without re-enabling it. This relies on reset() having left
        // it enabled and opaque.
        if (seconds <= 0) {
            button.text = label
            return
        }
        button.isEnabled = false
        button.alpha = 0.5f
        button.text = getString(R.string.enforce_countdown, label, seconds)
        // The 250 ms tick keeps the shown second close to the real remaining time.
        countdowns += object : CountDownTimer(seconds * 1000L, 250L) {
            override fun onTick(msLeft: Long) {
                // Rounds up, so the label never reads 0 before onFinish. For example, 9_001 ms
                // left shows 10, 9_000 shows 9, and 1 shows 1.
                button.text = getString(R.string.enforce_countdown, label, ((msLeft + 999) / 1000).toInt())
            }

            override fun onFinish() {
                button.text = label
                button.isEnabled = true
                button.alpha = 1f
            }
        }.also { it.start() }
    }

    private fun cancelCountdowns() {
        countdowns.forEach(CountDownTimer::cancel)
        countdowns.clear()
    }

    /** An instant (epoch ms) rendered as a local time of day in the user's 24h/12h style. */
    private fun clock(ms: Long): String = Formats.clock(
        DayMath.minuteOfDay(ms, ZoneSpans.of(ZoneId.systemDefault())),
        DateFormat.is24HourFormat(this),
    )

    /** Paragraph-joins the non-null [parts], so optional lines drop out without doubled blanks. */
    private fun paragraphs(vararg parts: String?): String = parts.filterNotNull().joinToString("\n\n")

    /** Records this interruption's answer; [serial] rejects stale taps. */
    private fun answer(outcome: String) {
        answer(this, serial, outcome)
    }

    /** Records "left" and goes to the home screen, through the service when it is running. */
    private fun leave() {
        // The answer goes in before leaving, so the finish() below makes onStop and onDestroy skip
        // or no-op.
        answer("left")
        val service = BlockerService.instance
        if (service != null) {
            service.goHome()
        } else {
            startActivity(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        leave()
    }

    override fun onStop() {
        super.onStop()
        // Leaving without answering (Home, Recents) counts as "left"; the isFinishing guard
        // skips interruptions that are already closing.
        if (!isChangingConfigurations && !isFinishing) {
            answer("left")
            finish()
        }
    }

    override fun onDestroy() {
        cancelCountdowns()
        // An interruption destroyed without an answer counts as "left"; an answered one is
        // already cleared from the register, so this does nothing then.
        if (!isChangingConfigurations) answer("left")
        super.onDestroy()
    }
}
