package com.beltavex.app.core

import com.beltavex.app.core.EnforcementPolicy.TIMER_APP
import com.beltavex.app.core.EnforcementPolicy.TIMER_CAT
import com.beltavex.app.core.EnforcementPolicy.decide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class EnforcementPolicyTest {
    private val now = 10_000L
    // A fresh open of a social app with the pause on: the last-but-one rule.
    private val base = EnforceInput("a.b", now, false, false, true, null, null, null, null, true, null,
        true, 10, false, 3, 0, 0) { true }
    private val pause = Decision.Pause(10, 3)
    private fun timer(kind: String, used: Long, limit: Long = 1800, snoozeUntil: Long = 0) =
        TimerState(kind, if (kind == TIMER_CAT) "social" else "a.b", limit, used, 2, snoozeUntil, false)

    @Test fun exemptionsThenBedtimeThenFocusThenLimits() {
        val bed = BedtimeState(setOf("a.b"), now, 777, true)
        val focus = FocusState(now + 1, 888, setOf("a.b"), 0, 1)
        val all = base.copy(bedtime = bed, focus = focus, appTimer = timer(TIMER_APP, 1800))
        assertEquals(Decision.None, decide(all.copy(neverPause = true)))
        assertEquals(Decision.None, decide(all.copy(alwaysAllowed = true)))
        assertEquals(Decision.Bedtime(true, 777), decide(all))
        // The re-open pass holds bedtime off; so does a missing Pro feature.
        assertEquals(Decision.Focus(888, 1), decide(all.copy(bedtime = bed.copy(unlockUntilElapsed = now + 1))))
        assertEquals(Decision.Focus(888, 1), decide(all.copy(pro = { it != Feature.BEDTIME })))
        // A focus break or an ended focus lets the limit through.
        val limit = Decision.AppLimit("a.b", 1800, 1800, 2, null)
        assertEquals(limit, decide(all.copy(bedtime = null, focus = focus.copy(breakUntilElapsed = now + 1))))
        assertEquals(limit, decide(all.copy(bedtime = null, focus = focus.copy(endsElapsed = now))))
    }

    @Test fun limitsThenWarningThenSocialThenPauseThenBreak() {
        val app = timer(TIMER_APP, 1800)
        val cat = timer(TIMER_CAT, 3600, 3600)
        assertEquals(Decision.AppLimit("a.b", 1800, 1800, 2, null), decide(base.copy(appTimer = app, categoryTimer = cat)))
        // A snoozed app limit lets the category limit block, with its name.
        assertEquals(Decision.AppLimit("a.b", 3600, 3600, 2, "social"),
            decide(base.copy(appTimer = app.copy(snoozeUntilElapsed = now + 1), categoryTimer = cat)))
        // Used-up beats a warning; a warning (300 s left at most) beats the social limit.
        assertEquals(Decision.AppLimit("a.b", 3600, 3600, 2, "social"),
            decide(base.copy(appTimer = timer(TIMER_APP, 1560), categoryTimer = cat)))
        val social = TimerState(TIMER_CAT, "social", 3600, 3600, 1, 0, false)
        assertEquals(Decision.Warn5("a.b", 300), decide(base.copy(appTimer = timer(TIMER_APP, 1500), socialLimit = social)))
        assertEquals(Decision.SocialLimit(3600, 1), decide(base.copy(appTimer = timer(TIMER_APP, 1499), socialLimit = social)))
        assertEquals(pause, decide(base.copy(socialLimit = social, pro = { it != Feature.SOCIAL_LIMIT })))
        // A limit of 0 is no limit.
        assertEquals(pause, decide(base.copy(appTimer = timer(TIMER_APP, 5000, 0))))
        // With a pass no pause; the break trips at breakMin * 60 s of continuous use.
        val passed = base.copy(hasPass = true, breakMin = 20, continuousSocialS = 1200)
        assertEquals(Decision.Break, decide(passed))
        assertEquals(Decision.None, decide(passed.copy(continuousSocialS = 1199)))
        assertEquals(Decision.None, decide(passed.copy(isSocial = false)))
    }

    @Test fun evaluateSendsWarningAndDecidesAgain() {
        val warn = timer(TIMER_APP, 1500)
        assertEquals(EnforcementPolicy.Outcome(pause, listOf(warn)), EnforcementPolicy.evaluate(base.copy(appTimer = warn)))
        assertEquals(EnforcementPolicy.Outcome(pause, emptyList()),
            EnforcementPolicy.evaluate(base.copy(appTimer = warn.copy(warned = true))))
        assertEquals(3, EnforcementPolicy.snoozesLeft(5, 0))
        assertEquals(1, EnforcementPolicy.snoozesLeft(3, 2))
        assertEquals(0, EnforcementPolicy.snoozesLeft(2, 4))
    }

    @Test fun timersInForce() {
        val b = TimerSetting(TIMER_APP, "b.b", 30, ScheduleMath.ALL_DAYS, 1, true, 200)
        val a = TimerSetting(TIMER_APP, "a.a", 30, 1, 1, true, 200) // Mondays only
        val off = TimerSetting(TIMER_APP, "c.c", 30, ScheduleMath.ALL_DAYS, 1, false, 100)
        val list = listOf(b, a, off)
        // Without unlimited only the oldest enabled one, equal times ordered by target.
        assertEquals(listOf(a), EnforcementPolicy.appTimersKept(list, false))
        assertEquals(listOf(b, a), EnforcementPolicy.appTimersKept(list, true))
        assertEquals(emptyList<TimerSetting>(), EnforcementPolicy.appTimersInForce(list, false, 1))
        val cat = TimerSetting(TIMER_CAT, "social", 60, ScheduleMath.ALL_DAYS, 1, true, 0)
        assertNull(EnforcementPolicy.categoryTimerInForce(listOf(cat), "social", false, 0))
        assertEquals(cat, EnforcementPolicy.categoryTimerInForce(listOf(cat), "social", true, 0))
    }
}
