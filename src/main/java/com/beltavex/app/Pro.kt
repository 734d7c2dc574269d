package com.beltavex.app

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.format.DateUtils

import com.beltavex.app.account.Account
import com.beltavex.app.account.Api
import com.beltavex.app.account.AuthFlow
import com.beltavex.app.core.ClockAnchor
import com.beltavex.app.core.ClockGuard
import com.beltavex.app.core.Feature
import com.beltavex.app.core.Route
import com.beltavex.app.data.Db
import com.beltavex.app.data.Kv

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.max

/**
 * Pro feature gate and status. In this build every feature is active and the
 * status is always [ProStatus.ThisBuild].
 */
object Pro {

    // Whether this build offers plans for sale.
    val sells: Boolean = ProRules.sells(false, true)

    // Uptime of the last refresh of each kind, or UNSET.
    @Volatile private var lastCheckoutRefresh = UNSET
    @Volatile private var lastStaleRefresh = UNSET

    // Set-once caches.
    @Volatile private var firstInstallMs = 0L
    /**
     * Int.MIN_VALUE marks a boot count not yet read; after the first read the count is reused for
     * the rest of the process.
     */
    @Volatile private var bootCount = Int.MIN_VALUE

    // The highest guarded time seen so far, persisted in Kv.
    @Volatile private var highWater = 0L

    // Whether the stored high-water mark has been read for this process.
    @Volatile private var highWaterLoaded = false

    /** Whether the trial-end notice was already marked seen in this process. */
    @Volatile private var noticeSeen = false

    // Keeps at most one background high-water read in flight.
    private val highWaterLoading = AtomicBoolean(false)

    private const val HIGH_WATER_RETRY_MS = 60L * 1000
    /**
     * elapsedRealtime is never negative, so UNSET can't be mistaken for a real refresh time.
     */
    private const val UNSET = Long.MIN_VALUE

    private val main by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Guards highWater, highWaterLoaded and earlyNow together, so a load and a time answer see
     * them change as one.
     */
    private val clockLock = Any()

    // Lowest time answered before the high-water mark was loaded.
    private var earlyNow = Long.MAX_VALUE

    const val PLANS_PATH = "/api/noscroll/plans"
    const val ACCOUNT_PATH = "/noscroll/account"

    /** Whether a gated feature is allowed; every feature follows [isActive]. */
    fun allows(context: Context, feature: Feature): Boolean {
        // There is no else branch, so a new Feature value fails to compile until it is listed
        // here.
        return when (feature) {
            Feature.UNLIMITED_TIMERS,
            Feature.FOCUS_SCHEDULES,
            Feature.BEDTIME,
            Feature.MINDFUL_PAUSE,
            Feature.SOCIAL_LIMIT,
            Feature.ADULT_FILTER -> isActive(context)
        }
    }

    /** Whether the status is this build's own or a plan on the account. */
    fun isPurchased(context: Context): Boolean =
        status(context).let { it is ProStatus.ThisBuild || it is ProStatus.OnAccount }

    /** The current status; always [ProStatus.ThisBuild] in this build. */
    fun status(context: Context): ProStatus {
        val status = ProStatus.ThisBuild
        return status
    }

    /** One line for the status card, built from [status]. */
    fun statusLine(context: Context): String =
        statusText(context, status(context))

    /** Localized text for [s], with the plan name and date where one applies. */
    fun statusText(context: Context, s: ProStatus): String = when (s) {
        ProStatus.ThisBuild ->
            context.getString(ProRules.thisBuildStatus(true))

        ProStatus.Free ->
            context.getString(R.string.pro_status_free)

        is ProStatus.Trial ->
            context.resources.getQuantityString(
                R.plurals.pro_status_trial,
                s.daysLeft,
                s.daysLeft,
            )

        is ProStatus.OnAccount -> when (s.plan) {
            "lifetime" -> context.getString(R.string.pro_status_lifetime)
            "grant" -> if (s.until == null) {
                context.getString(R.string.pro_status_grant)
            } else {
                context.getString(R.string.pro_status_grant_until, date(context, s.until))
            }
            "monthly", "yearly" -> {
                val plan = context.getString(
                    if (s.plan == "monthly") R.string.pro_plan_monthly
                    else R.string.pro_plan_yearly,
                )
                // Without an end date only the plan name is shown; renews picks between the renews
                // and ends wording.
                if (s.until == null) {
                    context.getString(R.string.pro_status_plan, plan)
                } else if (s.renews) {
                    context.getString(R.string.pro_status_plan_renews, plan, date(context, s.until))
                } else {
                    context.getString(R.string.pro_status_plan_ends, plan, date(context, s.until))
                }
            }
            else -> context.getString(R.string.pro_status_other)
        }
    }

    /** Always true in this build. */
    fun isActive(context: Context): Boolean = true

    /**
     * Records, once per process and off the main thread, that the trial-end
     * notice was seen.
     */
    fun trialEndNoticeSeen(context: Context) {
        val app = context.applicationContext
        markNoticeUsed(app)
    }

    private fun markNoticeUsed(app: Context) {
        // The flag is set before the write is queued, so a write that fails is not retried in this
        // process.
        if (noticeSeen) return
        noticeSeen = true
        // Best effort: a failed write is ignored.
        try {
            Account.bg.execute {
                try {
                    Prefs(app).trialEndNoticeShown = true
                } catch (e: RuntimeException) {
                }
            }
        } catch (e: RuntimeException) {
        }
    }

    private fun date(context: Context, ms: Long): String = DateUtils.formatDateTime(
        context,
        ms,
        DateUtils.FORMAT_ABBREV_MONTH or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_DATE,
    )

    /**
     * The current time, guarded against the wall clock being wound back by
     * the account's clock anchor, the boot count and the stored high-water
     * mark. Storage is never read in line on the main thread.
     */
    fun now(context: Context): Long {
        val app = context.applicationContext
        // A failing anchor lookup leaves only the boot count and the high-water mark to guard the
        // time.
        val account = try {
            Account.clockAnchor(app)
        } catch (e: RuntimeException) {
            null
        }
        val d = now(app, account)
        return d
    }

    private fun now(app: Context, anchor: ClockAnchor?): Long {
        val wall = System.currentTimeMillis()
        val uptime = SystemClock.elapsedRealtime()
        val boot = boot(app)

        // On the main thread this only queues the load, so the answer below may be computed before
        // the stored mark is known.
        loadHighWater(app, uptime)
        val committed: Long? = ClockGuard.anchored(anchor, uptime, boot)

        val d = synchronized(clockLock) {
            val t = ClockGuard.now(wall, uptime, boot, highWater, anchor)
            // Before the load, keep the lowest time answered, so readHighWater can tell whether
            // any answer fell below the stored mark.
            if (!highWaterLoaded) {
                if (t < earlyNow) earlyNow = t
            } else {
                // Saving waits for the load; otherwise an in-memory mark lower than the stored one
                // could overwrite it.
                val save = ClockGuard.highWaterToSave(t, highWater, committed)
                if (save != null) {
                    highWater = save
                    saveHighWater(app, save)
                }
            }
            t
        }
        return d
    }

    private fun boot(app: Context): Int {
        val existing = bootCount
        if (existing != Int.MIN_VALUE) return existing
        val count = Account.bootCount(app)
        bootCount = count
        return count
    }

    /**
     * Loads the stored high-water mark once: in line off the main thread,
     * otherwise on the read executor. A failed read is retried only after
     * [highWaterRetryAt].
     */
    private fun loadHighWater(app: Context, uptime: Long) {
        if (highWaterLoaded) return
        // highWaterRetryAt starts at 0, so the first call always tries; after a failed read it
        // waits 60 seconds of uptime.
        if (uptime < highWaterRetryAt) return

        if (Looper.myLooper() != Looper.getMainLooper()) {
            readHighWater(app)
            return
        }
        // A read already in flight makes this call return at once.
        if (!highWaterLoading.compareAndSet(false, true)) return
        // Only one background read at a time.
        try {
            Db.reads.execute {
                try {
                    readHighWater(app)
                } finally {
                    highWaterLoading.set(false)
                }
            }
        } catch (e: RuntimeException) {
            // If the executor rejects the task, the flag is cleared so a later call can try again.
            highWaterLoading.set(false)
        }
    }

    /** Uptime before which a failed high-water read is not retried. */
    @Volatile private var highWaterRetryAt: Long = 0L

    private fun readHighWater(app: Context) {
        // A missing value counts as zero; a failed read leaves the mark unloaded.
        val loaded = try {
            Kv.getLong(app, "wall_high_water_ms") ?: 0L
        } catch (e: Exception) {
            highWaterRetryAt = SystemClock.elapsedRealtime() + HIGH_WATER_RETRY_MS
            return
        }

        val discovered = synchronized(clockLock) {
            // Another read may have finished first; its result stands, and this return also skips
            // Account.changed.
            if (highWaterLoaded) return
            // max keeps whichever mark is higher.
            highWater = max(highWater, loaded)
            highWaterLoaded = true
            // earlyNow stays Long.MAX_VALUE when nothing was answered early, so this is then
            // false.
            loaded > earlyNow
        }
        // Times answered before the load were below the stored mark.
        if (discovered) {
            try {
                Account.changed(app)
            } catch (e: RuntimeException) {
            }
        }
    }

    private fun saveHighWater(app: Context, mark: Long) {
        try {
            // Write failures are dropped, so the stored mark can lag the one in memory.
            Db.writer.post {
                try {
                    Kv.put(app, "wall_high_water_ms", mark)
                } catch (e: Exception) {
                }
            }
        } catch (e: RuntimeException) {
        }
    }

    /**
     * When the app was first installed, from the package manager, else from
     * [Prefs.firstSeen]; cached for the process.
     */
    private fun firstInstall(app: Context): Long {
        val existing = firstInstallMs
        // Zero means not yet resolved; a package manager failure also gives zero and falls back to
        // firstSeen.
        if (existing > 0L) return existing

        val resolved = try {
            app.packageManager.getPackageInfo(app.packageName, 0).firstInstallTime
        } catch (e: Exception) {
            0L
        }
        val start = resolved

        val date = if (start > 0L) start else Prefs(app).firstSeen
        firstInstallMs = date
        return date
    }

    /**
     * Refreshes the account status off the main thread when due, then posts
     * [onDone] to the main thread, also when the refresh fails.
     */
    fun refreshIfDue(context: Context, onDone: () -> Unit) {
        val app = context.applicationContext
        try {
            Account.io.execute {
                try {
                    if (refreshDue(app)) Account.refreshStatus(app)
                } catch (e: Exception) {
                }
                // onDone is posted after the attempt even when it throws an Exception; the catch
                // below posts it when the task can't be queued.
                main.post { onDone() }
            }
        } catch (e: RuntimeException) {
            main.post { onDone() }
        }
    }

    private fun refreshDue(app: Context): Boolean {
        // While signed out, no refresh is ever due.
        if (!Account.isSignedIn(app)) return false

        val wall = System.currentTimeMillis()
        val uptime = SystemClock.elapsedRealtime()
        val account = Account.snapshot(app)

        // A cached status that has grown old is refreshed.
        val stale = ProRules.staleRefreshDue(
            wall = wall,
            lastStatusMs = account?.lastStatusMs ?: 0L,
            statusFails = account?.statusFails ?: 0,
            sinceAttemptMs = lastStaleRefresh.takeIf { it != UNSET }?.let { uptime - it },
        )
        if (stale) {
            // Recorded as uptime, so moving the wall clock doesn't change the spacing of stale
            // refreshes.
            lastStaleRefresh = uptime
            return true
        }

        if (!sells) return false

        // Only while a recently started checkout has not shown up yet.
        val startedMs = Kv.getLong(app, "checkout_started_ms") ?: return false
        // A missing marker or one no longer recent means no checkout refresh.
        if (!ProRules.checkoutRecent(startedMs, wall)) return false

        // The plan arrived, so the checkout marker is no longer needed.
        if (status(app) is ProStatus.OnAccount) {
            Kv.delete(app, "checkout_started_ms")
            return false
        }

        // UNSET gives null, meaning no checkout refresh has run yet in this process.
        val sinceLast = lastCheckoutRefresh.takeIf { it != UNSET }?.let { uptime - it }
        val due = ProRules.checkoutRefreshDue(sinceLast)
        if (!due) return false

        lastCheckoutRefresh = uptime
        return true
    }

    /**
     * The plans on sale, fetched from the server; null when this build sells
     * nothing or the request fails. Call off the main thread.
     */
    fun loadPlans(context: Context): Plans? {
        if (!sells) return null

        val reply = Api.call(
            context.applicationContext,
            Route.PLANS,
            method = "GET",
            path = PLANS_PATH,
            auth = false,
        )
        if (!reply.ok) return null

        return ProRules.parsePlans(reply.body)
    }

    /**
     * Opens the account page at checkout for [planId] and records when the
     * checkout started, so [refreshDue] looks for the new plan.
     */
    fun startCheckout(activity: Activity, planId: String): Boolean {
        if (!sells) return false
        // Only plan ids in BUY_PLANS reach the page fragment.
        if (planId !in ProRules.BUY_PLANS) return false
        if (!AuthFlow.openPage(activity, "${ACCOUNT_PATH}#buy=$planId")) return false

        // The application context, because a background write can outlive the
        // activity it started from.
        val app = activity.applicationContext
        // Taken here, so the marker holds when the page opened, not when the queued write ran.
        val now = System.currentTimeMillis()

        // Lets the next return to the app refresh at once.
        lastCheckoutRefresh = UNSET
        try {
            Account.bg.execute {
                try {
                    Kv.put(app, "checkout_started_ms", now)
                } catch (e: Exception) {
                }
            }
        } catch (e: RuntimeException) {
        }
        // True once the page opened, even if the marker write fails.
        return true
    }

    /** Opens the account page, where the plan is managed. */
    fun openManagePlan(activity: Activity): Boolean {
        if (!sells) return false
        return AuthFlow.openPage(activity, ACCOUNT_PATH)
    }

    /** Never due in this build. */
    fun trialEndNoticeDue(context: Context): Boolean = false
}
