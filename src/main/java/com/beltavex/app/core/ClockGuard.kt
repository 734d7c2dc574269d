package com.beltavex.app.core

/**
 * Clock arithmetic for entitlement and trial decisions, kept pure for tests (no android.* here).
 */
object ClockGuard {

    /**
     * The 24L forces Long arithmetic so the products below cannot overflow Int. This equals
     * 86,400,000.
     */
    const val DAY_MS = 24L * 60 * 60 * 1000
    /** A wall or high-water reading more than this ahead of the anchored time is ignored. */
    const val WALL_AHEAD_LIMIT_MS = 2 * DAY_MS
    const val HOUR_MS = 60L * 60 * 1000
    /** Throttle for high-water persistence writes. */
    const val HIGH_WATER_STEP_MS = 10L * 60 * 1000
    /** Grace after expiry while the server could not be reached. */
    const val GRACE_MS = 72 * HOUR_MS
    /** How long a Pro entitlement without expiry stays valid after its last check. */
    const val OPEN_ENDED_MS = 45 * DAY_MS

    /** Length of the signup trial. */
    const val TRIAL_DAYS = 7
    fun trialEnd(firstInstallMs: Long, serverTrialEndsAt: Long?): Long {
        // Int times Long gives a Long. For example, an install at 0 gives a derived end of
        // 604,800,000.
        val derived = firstInstallMs + TRIAL_DAYS * DAY_MS
        // The server date can shorten the trial but never lengthen it past seven days from first
        // install.
        return if (serverTrialEndsAt != null) minOf(derived, serverTrialEndsAt) else derived
    }

    /**
     * The comparison is strict, so the trial is already over at exactly trialEnd.
     */
    fun trialActive(now: Long, firstInstallMs: Long, serverTrialEndsAt: Long?): Boolean =
        now < trialEnd(firstInstallMs, serverTrialEndsAt)

    /**
     * The current time. `wall` is the system clock, `elapsed` the monotonic clock,
     * `boot` the current boot id. Rules:
     *  - with an anchor from this boot, the anchored time is the floor;
     *  - a wall or high-water reading more than the ahead-limit past the anchored time
     *    is ignored;
     *  - without a usable anchor, the later of wall and high-water.
     */
    fun now(wall: Long, elapsed: Long, boot: Int, highWater: Long, anchor: ClockAnchor?): Long {
        // Without an anchor from this boot, the later of wall and high-water is used, so setting
        // the wall clock back below the saved mark cannot rewind time.
        val aged = anchored(anchor, elapsed, boot) ?: return maxOf(wall, highWater)
        // For example, with aged time T, a wall reading of T+1 day is used, while T+3 days is
        // ignored and the result stays T.
        val ceiling = aged + WALL_AHEAD_LIMIT_MS
        var best = aged
        if (wall <= ceiling) best = maxOf(best, wall)
        if (highWater <= ceiling) best = maxOf(best, highWater)
        return best
    }

    /** The anchored-at-elapsed truth: server time plus monotonic elapsed, when this boot anchored. */
    fun anchored(anchor: ClockAnchor?, elapsed: Long, boot: Int): Long? {
        // A new boot resets elapsed, and an elapsed below receivedElapsed would date before the
        // anchor. Both cases give no anchor.
        if (anchor == null || anchor.boot != boot || elapsed < anchor.receivedElapsed) return null
        return anchor.serverTime + (elapsed - anchor.receivedElapsed)
    }

    /** The high-water mark to persist, or null for no write. A saved mark far ahead of the
     *  anchored time is overwritten at once; otherwise writes are throttled by
     *  [HIGH_WATER_STEP_MS]. */
    fun highWaterToSave(now: Long, saved: Long, anchored: Long?): Long? =
        when {
            // A saved mark more than two days past anchored time is replaced right away, even by a
            // lower now.
            anchored != null && saved > anchored + WALL_AHEAD_LIMIT_MS -> now
            // Otherwise the mark is written only once now is at least ten minutes past it. A now
            // below the saved mark never writes.
            now >= saved + HIGH_WATER_STEP_MS -> now
            else -> null
        }

    /**
     * Whether the paid tier is live: before expiry, within the grace after expiry when the
     * server was unreachable, or, without expiry, within [OPEN_ENDED_MS] of the last check.
     */
    fun isPro(ent: Entitlement?, now: Long, unreachableSinceExpiry: Boolean): Boolean {
        if (ent == null || !ent.pro) return false
        when (val expiry = ent.expiresAt) {
            // The boundary is inclusive: exactly 45 days after checkedAt still counts as Pro.
            null -> return now - ent.checkedAt <= OPEN_ENDED_MS
            else -> {
                if (now < expiry) return true
                // Grace applies only if the last check came before expiry. For example, with
                // expiry E, an unreachable server and now at E+71h gives true, while E+72h gives
                // false.
                return unreachableSinceExpiry && ent.checkedAt < expiry && now < expiry + GRACE_MS
            }
        }
    }
}
