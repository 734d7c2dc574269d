package com.beltavex.app.core

import java.time.ZoneId

/** Pure enforcement rules: which interruption, if any, is due for the app in the foreground. */
object EnforcementPolicy {
    /** Length of a pass. */
    const val PASS_MS = 60_000L
    /** How much time one focus break lasts. */
    const val FOCUS_BREAK_MS = 5 * 60_000L
    /** Breaks a focus window may spend. */
    const val FOCUS_BREAKS = 1
    /** Seconds before focus may be ended. */
    const val END_FOCUS_CONFIRM_S = 10
    const val SESSION_GAP_MS = 3 * 60_000L
    const val REOPEN_GAP_MS = 60_000L
    const val INTERRUPT_GAP_MS = 8_000L
    const val AWAY_MS = 60_000L
    /** Per-app snooze window. */
    const val SNOOZE_MS = 5 * 60_000L
    /** Hard cap on snoozes per day. */
    const val MAX_SNOOZES = 3
    /** Five-minute bedtime re-open pass. */
    const val BEDTIME_UNLOCK_MS = 5 * 60_000L
    /** Ten-second snooze countdown. */
    const val SNOOZE_DELAY_S = 10
    /** Five-minute warning before an app/category limit is reached. */
    const val WARN_S = 5 * 60L
    /** Timer kinds. */
    const val TIMER_CAT = "cat"
    const val TIMER_APP = "app"
    const val UNLOCK_DELAY_S = 30
    fun socialSnoozesPerDay(allowLimitSnooze: Boolean): Int = if (allowLimitSnooze) 1 else 0

    /** Returns the first due interruption or None. The order of the checks is the priority. */
    fun decide(i: EnforceInput): Decision {
        // Never-pause and always-allowed apps skip every check below, bedtime included.
        if (i.neverPause) return Decision.None
        if (i.alwaysAllowed) return Decision.None
        // Bedtime compares elapsed time, not wall time.
        i.bedtime?.let { b ->
            if (i.pro(Feature.BEDTIME) && i.pkg in b.apps && i.nowElapsed >= b.unlockUntilElapsed) {
                // Bedtime outranks focus and all limits. It is held off only while the re-open
                // pass runs, meaning nowElapsed is before unlockUntilElapsed.
                return Decision.Bedtime(b.unlockAllowed, b.untilWall)
            }
        }
        i.focus?.let { f ->
            if (i.nowElapsed < f.endsElapsed && i.pkg in f.apps && i.nowElapsed >= f.breakUntilElapsed) {
                return Decision.Focus(f.untilWall, f.breaksLeft)
            }
        }
        // App timer first, then category timer; a used-up limit beats a warning.
        val timersDue = listOfNotNull(i.appTimer, i.categoryTimer)
        // A snoozed used-up timer does not stop the search. The other timer can still block, and
        // the warning check still runs.
        timersDue.firstOrNull { usedUp(it) && !snoozing(it, i.nowElapsed) }?.let {
            // The category name is passed only for category timers; app limits get null.
            return Decision.AppLimit(i.pkg, it.usedS, it.limitS, it.snoozesLeft, if (it.kind == TIMER_CAT) it.target else null)
        }
        // Only reached when no timer is used up and unsnoozed. Example: limit 1800 s, used 1560 s
        // leaves 240 s, which is within WARN_S (300), so it warns once.
        timersDue.firstOrNull { warns(it) }?.let {
            return Decision.Warn5(i.pkg, it.limitS - it.usedS)
        }
        i.socialLimit?.let { s ->
            if (i.isSocial && i.pro(Feature.SOCIAL_LIMIT) && usedUp(s) && !snoozing(s, i.nowElapsed)) {
                return Decision.SocialLimit(s.usedS, s.snoozesLeft)
            }
        }
        // The mindful pause is only for a fresh open of a social app with no active pass.
        val pauseApplies = i.isSocial && i.freshOpen && i.pauseOn && !i.hasPass && i.pro(Feature.MINDFUL_PAUSE)
        if (pauseApplies) return Decision.Pause(i.pauseSeconds, i.opensToday)
        // breakMin is in minutes. For example, 20 trips at 1200 s of continuous social use. A
        // value of 0 turns the break off.
        if (i.isSocial && i.breakMin > 0 && i.continuousSocialS >= i.breakMin * 60L) {
            return Decision.Break
        }
        return Decision.None
    }

    /** decide, plus the warnings to send. Due warnings are marked as sent and the
     *  decision is taken again, so a Warn5 does not hide what comes after it. */
    fun evaluate(i: EnforceInput): Outcome {
        val d = decide(i)
        // Warnings are sent only when Warn5 is the first decision. A limit, focus or bedtime
        // decision sends none.
        if (d !is Decision.Warn5) return Outcome(d, emptyList())
        val send = dueWarnings(i)
        val marked = send.toSet()
        // Matching relies on data-class equality with the timers returned by dueWarnings. Setting
        // warned turns off warns(), so the second decide moves on to social, pause or break.
        val warnedInput = i.copy(
            appTimer = i.appTimer?.takeIf { it in marked }?.copy(warned = true) ?: i.appTimer,
            categoryTimer = i.categoryTimer?.takeIf { it in marked }?.copy(warned = true) ?: i.categoryTimer,
        )
        return Outcome(decide(warnedInput), send)
    }

    /** Every timer that is due its one warning right now. */
    fun dueWarnings(i: EnforceInput): List<TimerState> =
        listOfNotNull(i.appTimer, i.categoryTimer).filter { warns(it) }

    /** Snoozes still available today, with the per-day allowance capped at MAX_SNOOZES. */
    fun snoozesLeft(perDay: Int, used: Int): Int =
        (perDay.coerceIn(0, MAX_SNOOZES) - used.coerceAtLeast(0)).coerceAtLeast(0)

    /**
     * A limit of 0 or less means no limit, so it is never used up.
     */
    private fun usedUp(t: TimerState) = t.limitS > 0 && t.usedS >= t.limitS
    fun snoozing(t: TimerState, nowElapsed: Long) = nowElapsed < t.snoozeUntilElapsed
    private fun warns(t: TimerState) = !t.warned && t.limitS > 0 && t.usedS < t.limitS && t.limitS - t.usedS <= WARN_S

    /** Only pauses and breaks are subject to the interruption gap. */
    fun gapApplies(d: Decision): Boolean = d is Decision.Pause || d is Decision.Break

    /** Content rules skip empty packages, never-pause packages and the deny-list. */
    fun contentRulesApply(pkg: String?, neverPause: Set<String>): Boolean =
        !pkg.isNullOrEmpty() && pkg !in neverPause && pkg !in DenyList.packages

    /** Enabled app timers; without unlimited, only the oldest one (by creation time, then target). */
    fun appTimersKept(timers: List<TimerSetting>, unlimited: Boolean): List<TimerSetting> {
        val cands = timers.filter { it.kind == TIMER_APP && it.enabled }
        // Equal creation times are ordered by target, so the kept timer is deterministic.
        return if (unlimited) cands
        else listOfNotNull(cands.minWithOrNull(compareBy({ it.createdMs }, { it.target })))
    }

    /** Kept app timers that are on for the given weekday. */
    fun appTimersInForce(timers: List<TimerSetting>, unlimited: Boolean, weekday: Int): List<TimerSetting> =
        appTimersKept(timers, unlimited).filter { ScheduleMath.isOn(it.days, weekday) }

    /** The enabled category timer for this category that is on for the weekday; needs unlimited. */
    fun categoryTimerInForce(timers: List<TimerSetting>, category: String?, unlimited: Boolean, weekday: Int): TimerSetting? =
        if (!unlimited || category == null) null
        else timers.firstOrNull { it.kind == TIMER_CAT && it.target == category && it.enabled && ScheduleMath.isOn(it.days, weekday) }

    /** Schedules whose window covers "now", with that window (PRO only). */
    fun <K> schedulesInForce(
        nowMs: Long, zone: ZoneId,
        schedules: List<Pair<K, Schedule>>,
        pro: (Feature) -> Boolean,
    ): List<Pair<K, NightWindow>> {
        if (!pro(Feature.FOCUS_SCHEDULES)) return emptyList()
        val zones = ZoneSpans.of(zone)
        return schedules.mapNotNull { (key, sch) ->
            if (!ScheduleMath.inWindow(nowMs, zone, sch)) return@mapNotNull null
            val w = windowAt(nowMs, sch, zones)
            if (w == null || w.endMs <= nowMs) null else key to w
        }
    }

    fun windowAt(nowMs: Long, s: Schedule, zones: ZoneSpans): NightWindow? {
        // Checks the instances ending on today and tomorrow.
        val day = DayMath.dayOf(nowMs, zones)
        // Covers a window that ends today and one that started today and ends tomorrow.
        for (endDay in day..day + 1) {
            val win = ScheduleMath.instanceEndingOn(endDay, s, zones) ?: continue
            // The end is exclusive, so a window ending exactly now does not apply.
            if (nowMs in win.startMs until win.endMs) return win
        }
        return null
    }

    /** The decision plus the warnings the caller must send. */
    data class Outcome(val decision: Decision, val warnings: List<TimerState>)
}
