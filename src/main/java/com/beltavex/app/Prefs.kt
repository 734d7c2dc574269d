package com.beltavex.app

import android.content.Context

import com.beltavex.app.core.GoalSuggester
import com.beltavex.app.data.PolicyRepo

/**
 * Each instance opens the same preferences file, so short-lived instances, as created in Pro, see
 * the same values. Setters use apply(): the new value is readable at once, and the disk write
 * follows later.
 */
class Prefs(private val context: Context) {
    /**
     * MODE_PRIVATE keeps the file to this app.
     */
    private val sp = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** When this install first ran; stored on the first read. */
    val firstSeen: Long
        get() {
            // Zero stands for unset, so the first read stores the current time and later reads
            // return that same value.
            val stored = sp.getLong("first_seen", 0L)
            if (stored != 0L) return stored
            val now = System.currentTimeMillis()
            sp.edit().putLong("first_seen", now).apply()
            return now
        }

    /** Has the trial-end notice been shown once? See [Pro.trialEndNoticeDue]. */
    var trialEndNoticeShown: Boolean
        get() = sp.getBoolean("trial_end_notice", false)
        set(v) { sp.edit().putBoolean("trial_end_notice", v).apply() }

    /**
     * There is one key per rule, "enabled_" plus the rule key, and a rule never set counts as
     * enabled.
     */
    fun isEnabled(rule: AppRule): Boolean = sp.getBoolean("enabled_" + rule.key, true)

    fun setEnabled(rule: AppRule, enabled: Boolean) {
        sp.edit().putBoolean("enabled_" + rule.key, enabled).apply()
    }

    var blockAdult: Boolean
        get() = sp.getBoolean("block_adult", true)
        set(v) { sp.edit().putBoolean("block_adult", v).apply() }

    /**
     * This is also the social-time goal: goals turns the default 60 minutes into 3600 seconds.
     */
    var dailyLimitMin: Int
        get() = sp.getInt("daily_limit", 60)
        set(v) { sp.edit().putInt("daily_limit", v).apply() }

    var breakReminderMin: Int
        get() = sp.getInt("break_min", 15)
        set(v) { sp.edit().putInt("break_min", v).apply() }

    var mindfulPause: Boolean
        get() = sp.getBoolean("mindful_pause", true)
        set(v) { sp.edit().putBoolean("mindful_pause", v).apply() }

    var pauseSeconds: Int
        get() = sp.getInt("pause_seconds", 5)
        set(v) { sp.edit().putInt("pause_seconds", v).apply() }

    /** Whether a per-app daily limit may be snoozed. On by default. */
    var allowLimitSnooze: Boolean
        get() = sp.getBoolean("allow_limit_snooze", true)
        set(v) { sp.edit().putBoolean("allow_limit_snooze", v).apply() }

    /** Daily screen-time goal in seconds; three hours by default. */
    var goalScreenS: Long
        get() = sp.getLong("goal_screen_s", 10_800L)
        set(v) { sp.edit().putLong("goal_screen_s", v).apply() }

    var goalUnlocks: Int
        get() = sp.getInt("goal_unlocks", 80)
        set(v) { sp.edit().putInt("goal_unlocks", v).apply() }

    var goalFocusMin: Int
        get() = sp.getInt("goal_focus_min", DEFAULT_GOAL_FOCUS_MIN)
        set(v) { sp.edit().putInt("goal_focus_min", v).apply() }

    /** The screen-time, unlock and social-time goals as one value. */
    val goals: GoalSuggester.Goals
        get() = GoalSuggester.Goals(
            screenS = goalScreenS,
            unlocks = goalUnlocks,
            socialS = dailyLimitMin * 60L,
        )

    /** Whether the scheduled sleep window is on. */
    var sleepEnabled: Boolean
        get() = sp.getBoolean("sleep_enabled", false)
        set(v) { sp.edit().putBoolean("sleep_enabled", v).apply() }

    /** Window bounds as minutes past midnight. Defaults: 22:00 to 07:00. */
    var sleepStart: Int
        get() = sp.getInt("sleep_start", 1320)
        set(v) { sp.edit().putInt("sleep_start", v).apply() }

    /**
     * With the defaults the end, 420, lies below the start, 1320, so the window runs past
     * midnight.
     */
    var sleepEnd: Int
        get() = sp.getInt("sleep_end", 420)
        set(v) { sp.edit().putInt("sleep_end", v).apply() }

    /** Active weekdays as a bit mask; all seven days by default. */
    var sleepDays: Int
        get() = sp.getInt("sleep_days", PolicyRepo.ALL_DAYS)
        set(v) { sp.edit().putInt("sleep_days", v).apply() }

    /** Apps blocked during the sleep window; all tracked apps by default. */
    var sleepApps: Set<String>
        get() = sp.getStringSet("sleep_apps", null) ?: TrackedApps.names.values.toSet()
        set(v) { sp.edit().putStringSet("sleep_apps", v).apply() }
    var sleepBlockBrowsers: Boolean
        get() = sp.getBoolean("sleep_browsers", true)
        set(v) { sp.edit().putBoolean("sleep_browsers", v).apply() }
    /** Whether the unlock button shows during sleep. Off by default. */
    var sleepAllowUnlock: Boolean
        get() = sp.getBoolean("sleep_allow_unlock", false)
        set(v) { sp.edit().putBoolean("sleep_allow_unlock", v).apply() }
    /** Strictest sleep mode. Off by default. */
    var sleepStrict: Boolean
        get() = sp.getBoolean("sleep_strict", false)
        set(v) { sp.edit().putBoolean("sleep_strict", v).apply() }

    /**
     * DNS ad and adult blocking. Off by default. [adBlockUpstream] names the
     * upstream filter, "adult" by default and when unset.
     */
    var adBlockEnabled: Boolean
        get() = sp.getBoolean("adblock", false)
        set(v) { sp.edit().putBoolean("adblock", v).apply() }
    var adBlockUpstream: String
        get() = sp.getString("adblock_upstream", "adult") ?: "adult"
        set(v) { sp.edit().putString("adblock_upstream", v).apply() }

    companion object {
        /**
         * Renaming this file leaves every stored setting behind, including firstSeen.
         */
        const val FILE = "noscroll"
        /** Daily focus-time goal default when none is set. */
        const val DEFAULT_GOAL_FOCUS_MIN = 25
    }
}
