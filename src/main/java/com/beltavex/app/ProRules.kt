package com.beltavex.app

import com.beltavex.app.core.ApiJson
import com.beltavex.app.core.Backoff
import com.beltavex.app.core.ClockGuard
import com.beltavex.app.core.Entitlement
import kotlin.math.max

internal object ProRules {

    /**
     * The only sales modes parsePlans accepts; any other value rejects the whole catalog.
     */
    private val SALES = setOf("on", "off", "owner")

    // Paid plans the app will show, in display order (first occurrence of each id wins).
    val BUY_PLANS = listOf("monthly", "yearly", "lifetime")

    // Length caps for catalog strings shown on screen.
    private const val MAX_TEXT = 80
    private const val MAX_NOTE = 160

    // Buy button shows only when web checkout is allowed AND we're not always-Pro.
    fun sells(allowWebCheckout: Boolean, alwaysPro: Boolean): Boolean =
        allowWebCheckout && !alwaysPro

    // Status copy that names the install channel.
    fun thisBuildStatus(websiteBuild: Boolean): Int =
        if (websiteBuild) R.string.pro_status_website else R.string.pro_status_this_build

    fun status(alwaysPro: Boolean, ent: Entitlement?, unreachableSinceExpiry: Boolean, now: Long,
               firstInstallMs: Long): ProStatus {
        // Order matters: build-granted Pro wins, then a paid entitlement, then the trial, else
        // Free.
        if (alwaysPro) return ProStatus.ThisBuild
        // A "trial" entitlement never yields OnAccount, even when ClockGuard reports it as Pro.
        if (ent != null && ent.plan != "trial" &&
            ClockGuard.isPro(ent, now, unreachableSinceExpiry)) {
            val plan = when {
                ent.plan == "lifetime" -> "lifetime"
                ent.plan == "grant" || ent.source == "grant" -> "grant"
                ent.plan == "monthly" || ent.plan == "yearly" -> ent.plan
                else -> "other" // unknown plan: still Pro, never labeled "monthly"
            }
            // until is null when the expiry is missing or already past; only monthly and yearly
            // can report renewing.
            return ProStatus.OnAccount(
                plan,
                ent.expiresAt?.takeIf { it > now },
                ent.willRenew && (plan == "monthly" || plan == "yearly"))
        }
        // Trial end: the earliest trial field the server set, handed to the clock guard
        // together with the install time.
        val serverTrialEnd = listOfNotNull(
            ent?.trialEndsAt,
            ent?.expiresAt?.takeIf { ent.plan == "trial" },
        ).minOrNull()
        val trialEnd = ClockGuard.trialEnd(firstInstallMs, serverTrialEnd)
        // At exactly trialEnd the status is already Free.
        return if (now < trialEnd) ProStatus.Trial(trialEnd, daysLeft(trialEnd, now))
        else ProStatus.Free
    }

    // Whether to show the trial notice, and whether today's allowance counts as used.
    data class TrialNotice(val show: Boolean, val used: Boolean)

    /**
     * Paid or build-granted Pro always counts the allowance as used.
     */
    fun usedAfterRead(s: ProStatus, used: Boolean): Boolean =
        used || s is ProStatus.ThisBuild || s is ProStatus.OnAccount

    fun trialNotice(s: ProStatus, used: Boolean): TrialNotice = when (s) {
        is ProStatus.Trial -> TrialNotice(show = false, used = used)
        ProStatus.ThisBuild, is ProStatus.OnAccount ->
            TrialNotice(show = false, used = true)
        // Only Free shows the notice, and only while today's allowance is unused; Trial never
        // shows it.
        ProStatus.Free -> TrialNotice(show = !used, used = used)
    }

    // Whole days (ceil), clamped.
    private const val MAX_DAYS = 9_999L

    fun daysLeft(end: Long, now: Long): Int {
        if (end <= now) return 0
        // Ceiling of the remaining ms: 1 ms or exactly 86_400_000 ms gives 1, and 86_400_001 ms
        // gives 2.
        return (((end - now - 1) / 86_400_000L) + 1).coerceAtMost(MAX_DAYS).toInt()
    }

    // Periodic refresh of a stale status record; after failures the gap follows the backoff.
    const val STALE_REFRESH_GAP_MS = 300_000L // 5 min
    const val CHECKOUT_REFRESH_GAP_MS = 30_000L // while a website checkout is pending

    fun staleRefreshDue(wall: Long, lastStatusMs: Long, statusFails: Int, sinceAttemptMs: Long?): Boolean {
        // Stale: older than 6 h, or more than a day in the future.
        val stale = wall - lastStatusMs > 21_600_000L || lastStatusMs > wall + 86_400_000L
        if (!stale) return false
        // With no attempt time, or a negative one, the refresh is due only if no failure is
        // recorded.
        if (sinceAttemptMs == null || sinceAttemptMs < 0) return statusFails <= 0
        // After failures the gap never drops below 5 min, even when the backoff is shorter.
        val gap = if (statusFails > 0) max(STALE_REFRESH_GAP_MS, Backoff.baseDelayMs(statusFails))
        else STALE_REFRESH_GAP_MS
        return sinceAttemptMs >= gap
    }

    /**
     * Due if never refreshed, or if the elapsed time is negative or at least 30 s.
     */
    fun checkoutRefreshDue(sinceLastMs: Long?): Boolean =
        sinceLastMs == null || sinceLastMs !in 0 until CHECKOUT_REFRESH_GAP_MS

    // A checkout counts as recent for two hours after it started.
    const val CHECKOUT_WINDOW_MS = 2 * 60 * 60_000L

    /**
     * A start time in the future never counts as recent.
     */
    fun checkoutRecent(startedMs: Long?, wall: Long): Boolean =
        startedMs != null && wall >= startedMs && wall - startedMs < CHECKOUT_WINDOW_MS

    // Parses the sales site's plan catalog: sales mode from a closed set, plans from the
    // allowlist of known ids, strings control-stripped and capped.
    // Rejection => null.
    fun parsePlans(text: String?): Plans? {
        val o = ApiJson.parse(text) ?: return null
        val sales = o.str("sales")?.takeIf { it in SALES } ?: return null
        val arr = o.arr("plans") ?: return null
        // "off" returns no plans, though a "plans" array must still be present.
        if (sales == "off") return Plans(sales, emptyList())
        val plans = ArrayList<Plan>()
        for (i in 0 until arr.size) {
            // Once each paid plan is found, the rest of the array is not read.
            if (plans.size >= BUY_PLANS.size) break // every paid plan at most once
            val p = arr.obj(i) ?: continue
            val id = p.str("id")?.takeIf { it in BUY_PLANS } ?: continue
            if (plans.any { it.id == id }) continue // first occurrence wins, duplicates drop
            // A plan whose label or price is missing or blank is dropped; the note is optional.
            val label = clean(p.str("label"), MAX_TEXT) ?: continue
            val price = clean(p.str("price"), MAX_TEXT) ?: continue
            val note = clean(p.str("note"), MAX_NOTE).orEmpty()
            plans += Plan(id, label, price, note, p.bool("best") == true)
        }
        return Plans(sales, plans)
    }

    // Control chars out, whitespace trimmed, length capped without splitting a surrogate pair.
    private fun clean(s: String?, max: Int): String? {
        s ?: return null
        // Control chars become spaces, so inner gaps survive and only the ends get trimmed.
        val t = s.map { if (it.isISOControl()) ' ' else it }.joinToString("").trim()
        if (t.isEmpty()) return null
        if (t.length <= max) return t
        // If the last kept char is a high surrogate, cut before it: with max 80 and t[79] high, 79
        // chars are kept.
        val cut = if (t[max - 1].isHighSurrogate()) max - 1 else max
        return t.substring(0, cut).trimEnd()
    }
}
