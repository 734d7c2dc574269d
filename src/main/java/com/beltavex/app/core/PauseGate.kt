package com.beltavex.app.core

/**
 * Decision logic for the per-app pause applied to counted apps.
 *
 * Returning to an app within 60 s of the last time it was seen skips the pause. Once a
 * pause has been shown, it stays pending until the app has been away for at least 60 s.
 *
 * A pass is a separate per-app 60 s window granted by [grantPass]; while it holds,
 * [hasPass] reports true.
 *
 * Time is always passed in as elapsed millis.
 */
class PauseGate {

    private val pendingAway = HashMap<String, Long>() // pkg -> away-accrued ms
    private val passUntil = HashMap<String, Long>() // pkg -> pass-expiry (elapsed ms)
    private val lastSeen = HashMap<String, Long>() // pkg -> last time it was front (settled)
    private var front: String? = null
    private var since: Long? = null
    private var where: Where = Where.NEUTRAL

    private enum class Where { OFF, APP, NEUTRAL }

    /**
     * An app came to the front at [nowElapsed]; [countable] tells whether it is a counted app.
     * Returns true when this entry must (re)show the pause: a pause is still pending for the
     * app, it has never been seen, or more than 60 s have passed since it was last seen.
     * A pending app's away accrual is reset to zero on entry.
     */
    fun enter(nowElapsed: Long, pkg: String, countable: Boolean): Boolean {
        // Settle first, so the span up to now is charged under the previous front app and state
        // before they are overwritten below.
        settle(nowElapsed)
        // If pkg was already in front, settle just set its lastSeen to now, so here only a pending
        // pause can make this true.
        val last = lastSeen[pkg]
        // Re-show if a pause is still pending, on the first entry, or after more than 60 s
        // since the app was last seen. Otherwise skip the pause.
        val pending = pendingAway.containsKey(pkg) ||
            last == null || nowElapsed - last > EnforcementPolicy.REOPEN_GAP_MS
        front = pkg
        where = if (countable) Where.APP else Where.NEUTRAL
        // This only resets an existing entry. A pause becomes pending only through onPauseShown.
        if (pendingAway.containsKey(pkg)) pendingAway[pkg] = 0L
        lastSeen[pkg] = nowElapsed
        return pending
    }

    /** Screen went off at [nowElapsed]: settle accrual, then mark the state OFF until re-entry. */
    fun screenOff(nowElapsed: Long) {
        settle(nowElapsed)
        front = null
        where = Where.OFF
    }

    /**
     * Charge the span from the last settled anchor to [nowElapsed] to the pending apps, under
     * the state captured for that interval. Away time accrues while the screen is off or while
     * another counted app is in front; a neutral surface or the app itself freezes it. An app
     * whose away accrual reaches 60 s is no longer pending.
     */
    fun settle(nowElapsed: Long) {
        // Read the old anchor before replacing it. A null anchor on the first call only sets the
        // anchor and charges nothing.
        val s = since
        since = nowElapsed
        // A non-positive delta (e.g. a backward clock step) skips the charge below while
        // still re-anchoring `since` above.
        if (front != null && where != Where.OFF) lastSeen[front!!] = nowElapsed
        if (s == null) return
        val dt = nowElapsed - s
        if (dt <= 0) return
        val it = pendingAway.entries.iterator()
        while (it.hasNext()) {
            val e = it.next()
            // Only screen-off time or time in a different counted app counts as away.
            if (where != Where.OFF && (where != Where.APP || front == e.key)) continue
            val next = e.value + dt
            // For example, 45_000 already accrued plus a 20_000 span gives 65_000, which clears
            // the pause.
            if (next >= EnforcementPolicy.AWAY_MS) {
                // Removing through the iterator avoids a concurrent modification error during the
                // loop.
                it.remove() // away long enough => no longer pending
            } else {
                e.setValue(next)
            }
        }
    }

    /** Pause for [pkg] has been shown: reset its away accrual so it re-arms only after 60 s away. */
    fun onPauseShown(pkg: String) { pendingAway[pkg] = 0L }

    /** Grant a 60 s pass and clear the app's pending pause. */
    fun grantPass(pkg: String, nowElapsed: Long) {
        pendingAway.remove(pkg)
        // A repeated grant replaces the expiry rather than extending it.
        passUntil[pkg] = nowElapsed + EnforcementPolicy.PASS_MS
    }

    /** True while a granted pass for [pkg] is still running and no longer than 60 s ahead. */
    fun hasPass(pkg: String, nowElapsed: Long): Boolean {
        val until = passUntil[pkg] ?: return false
        // A pass granted at 100_000 holds through 159_999 and ends at 160_000. The upper bound
        // rejects an expiry more than 60 s ahead, as happens after the clock moves back.
        return nowElapsed < until && until - nowElapsed <= EnforcementPolicy.PASS_MS
    }

    fun isPending(pkg: String): Boolean = pendingAway.containsKey(pkg)
}
