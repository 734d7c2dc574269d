package com.beltavex.app.core

/**
 * In-memory tracker of a continuous social-app span. A gap of more than
 * 180 s since the last social tick, or a clock that went backwards, starts
 * a new span on [enter].
 *
 *   val session = SocialSession()
 *   session.enter(now) / session.seen(now)   // per foreground tick
 *   session.onBreak(now)                     // after each reminder
 *   session.continuousS(now)                 // live reading
 */
class SocialSession {

  private var start = 0L
  private var lastReminder = 0L
  private var lastSocial: Long? = null

  /** The foreground entered a social app at [nowElapsed] (ms); starts a new span after a gap. */
  fun enter(nowElapsed: Long) {
    val last = lastSocial
    // With the last tick at 10 000 and now at 200 000, the 190 000 ms gap exceeds 3 minutes, so a
    // new span starts.
    if (last == null || nowElapsed - last > EnforcementPolicy.SESSION_GAP_MS || nowElapsed < last) {
      start = nowElapsed
      lastReminder = nowElapsed
    }
    lastSocial = nowElapsed
  }

  /** A social tick was polled: keep the span open by refreshing its end. */
  fun seen(nowElapsed: Long) {
    // Unlike enter, this never checks the gap; it only opens a span when none exists.
    if (lastSocial == null) {
      start = nowElapsed
      lastReminder = nowElapsed
    }
    lastSocial = nowElapsed
  }

  /** Continuous social seconds since the span start or the last break at [nowElapsed]. */
  fun continuousS(nowElapsed: Long): Long =
    lastSocial?.let { ((nowElapsed - maxOf(start, lastReminder)) / 1000).coerceAtLeast(0L) } ?: 0L

  /** The session's whole span so far in ms. */
  fun sessionMs(nowElapsed: Long): Long =
    lastSocial?.let { (nowElapsed - start).coerceAtLeast(0L) } ?: 0L

  /** Restart the live tally after a break (session start unchanged). */
  fun onBreak(nowElapsed: Long) {
    // continuousS counts from the later of start and this mark: start 0, break at 600 000 and now
    // 660 000 give 60 s.
    lastReminder = nowElapsed
  }
}
