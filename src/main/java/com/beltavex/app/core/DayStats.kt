package com.beltavex.app.core

/**
 * One day's statistics. Optional fields stay `null` until they are set, and
 * fields that start at 0 default to 0.
 *
 * @param screenS        total seconds the screen was on.
 * @param goalScreenS    screen-time goal (s).
 * @param socialS        seconds in social apps.
 * @param goalSocialS    social-time goal (s). Starts at 1h.
 * @param focusS         seconds in focus mode.
 * @param unlocks        number of unlocks; null until set.
 * @param goalUnlocks    unlock goal. Starts at 80.
 * @param longestFreeS   seconds of the longest screen-free stretch; null until set.
 * @param bedtimeKept    1/0 — bedtime kept/not kept; null until set.
 * @param apps           time per app on the day.
 * @param hourScreenS    hour index → screen seconds in that hour.
 */
data class DayStats(
    val day: Long,
    val screenS: Long,
    val goalScreenS: Long,
    val q: Int = 0,
    val complete: Boolean = true,
    val socialS: Long = 0L,
    val goalSocialS: Long = 3600L,
    val unlocks: Int? = null,
    val goalUnlocks: Int = 80,
    val notifs: Int? = null,
    val nightS: Long = 0L,
    val longestFreeS: Long? = null,
    val focusS: Long = 0L,
    val focusDone: Int = 0,
    val bedtimeKept: Int? = null,
    val score: Int? = null,
    val scoreV: Int? = null,
    val apps: Map<String, Long> = emptyMap(),
    val hourScreenS: List<Long>? = null,
)
