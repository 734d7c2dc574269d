package com.beltavex.app.core

/**
 * One row of statistics per day. Plain data only, so it can be stored and
 * synced as is. Defaults describe a day on which nothing happened.
 */
data class DayRow(
    // —— Keys ——
    val day: Int,
    val screenS: Int,                   // screen seconds for the day
    // Seconds the screen was on; null when not measured.
    val screenOnS: Int? = null,
    val socialS: Int = 0,               // seconds on social apps
    val unlocks: Int? = null,           // unlock count; null when unknown

    // —— Phone rhythm ——
    val firstMin: Int? = null,          // minute of the first pickup; null when unknown
    val nightS: Int = 0,                // screen seconds at night
    val longestFreeS: Int? = null,      // longest phone-free stretch, seconds; null when unknown

    // —— Focus & ritual ——
    val focusS: Int = 0,                // seconds of focus blocking
    val focusDone: Int = 0,
    val bedtimeKept: Int? = null,

    // —— Notifications ——
    val notifs: Int? = null,            // notification count; null when unknown

    // —— Blocking behaviour ——
    val blocks: Int = 0,
    val pauses: Int = 0,
    val pauseLeft: Int = 0,
    val limitHits: Int = 0,
    val snoozes: Int = 0,

    // —— Versioned Focus Score ——
    // scoreV records which formula produced score, so old rows keep their meaning.
    val score: Int? = null,            // null = not scored
    val scoreV: Int? = null,           // formula version of score

    val q: Int = 0,
    val complete: Boolean = true,

    // —— Sync housekeeping ——
    // rev counts local writes; syncedRev is the last revision that was synced.
    val rev: Int = 1,
    val syncedRev: Int = 0,
    val apps: List<DayAppRow> = emptyList(),
    val ruleBlocks: Map<String, Int> = emptyMap(),
)
