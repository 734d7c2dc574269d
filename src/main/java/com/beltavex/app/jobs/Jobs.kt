package com.beltavex.app.jobs

import android.app.job.JobInfo
import android.app.job.JobInfo.NETWORK_TYPE_ANY
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import android.util.Log

/**
 * Scheduling for the app's JobScheduler jobs.
 *
 * Periodic jobs are only (re)scheduled when the pending one is missing or
 * differs from the wanted spec, so repeated calls don't reset their timers.
 */
object Jobs {
    // Stable job ids.
    const val COLLECT = 1001      // periodic: usage rollup
    const val SYNC = 1002         // periodic: sync
    const val SYNC_SOON = 1003    // one-shot: delayed sync
    const val SYNC_RETRY = 1004   // one-shot: sync retry
    const val CONFIG = 1005       // one-shot: config fetch
    const val HISTORY = 1006      // one-shot: history import
    const val STATUS = 1007       // one-shot: account status refresh

    /**
     * ACCOUNT_JOBS is ALL without COLLECT; a new id belongs in both unless it must survive
     * cancelAccountJobs.
     */
    val ALL = intArrayOf(COLLECT, SYNC, SYNC_SOON, SYNC_RETRY, CONFIG, HISTORY, STATUS)
    val ACCOUNT_JOBS = intArrayOf(SYNC, SYNC_SOON, SYNC_RETRY, CONFIG, HISTORY, STATUS)

    private const val MINUTE_MS = 60_000L
    private const val HOUR_MS = 60 * MINUTE_MS

    // Stored in each job's extras, so ensurePeriodic can tell whether what is
    // registered matches the spec this build asks for.
    private const val SPEC_VERSION = 1
    private const val SPEC_KEY = "noscroll.spec"

    private const val TAG = "NoScrollJobs"

    fun scheduleCollect(context: Context): Boolean =
        ensurePeriodic(
            context,
            builder(context, COLLECT)
                .setPeriodic(6 * HOUR_MS, 2 * HOUR_MS)
                .setPersisted(true),
        )

    /** Periodic sync, every 24h with 6h flex, on any network. */
    fun scheduleSync(context: Context): Boolean =
        ensurePeriodic(
            context,
            builder(context, SYNC)
                .setPeriodic(24 * HOUR_MS, 6 * HOUR_MS)
                .setPersisted(true)
                .setRequiredNetworkType(NETWORK_TYPE_ANY)
                // Skip while the battery is low.
                .setRequiresBatteryNotLow(true),
        )

    /** Sync after a 30s delay. Replaces any pending one. */
    fun syncSoon(context: Context): Boolean =
        scheduleOnce(
            context,
            builder(context, SYNC_SOON)
                .setMinimumLatency(30_000)
                .setRequiredNetworkType(NETWORK_TYPE_ANY),
            keepIfScheduled = false,
        )

    /** Sync retry after [delayMs]. Replaces any pending retry. */
    fun syncRetry(context: Context, delayMs: Long): Boolean =
        scheduleOnce(
            context,
            builder(context, SYNC_RETRY)
                .setMinimumLatency(delayMs.coerceAtLeast(0))
                .setRequiredNetworkType(NETWORK_TYPE_ANY),
            keepIfScheduled = false,
        )

    /** Config fetch. Left alone if already pending. */
    fun fetchConfig(context: Context): Boolean =
        scheduleOnce(
            context,
            builder(context, CONFIG)
                .setRequiredNetworkType(NETWORK_TYPE_ANY),
            keepIfScheduled = true,
        )

    fun downloadHistory(context: Context): Boolean =
        scheduleOnce(
            context,
            builder(context, HISTORY).setRequiredNetworkType(NETWORK_TYPE_ANY),
            keepIfScheduled = true,
        )

    fun refreshStatusAt(context: Context, atMs: Long): Boolean =
        scheduleOnce(
            context,
            builder(context, STATUS)
                .setMinimumLatency((atMs - System.currentTimeMillis()).coerceAtLeast(0))
                .setRequiredNetworkType(NETWORK_TYPE_ANY)
                .setPersisted(true),
            keepIfScheduled = false,
        )

    fun isScheduled(context: Context, id: Int): Boolean =
        try {
            // No scheduler service reads as "not scheduled".
            scheduler(context)?.getPendingJob(id) != null
        } catch (_: RuntimeException) {
            false
        }

    fun cancel(context: Context, id: Int) {
        try {
            scheduler(context)?.cancel(id)
        } catch (e: RuntimeException) {
            Log.w(TAG, "cancel $id failed: ${e.javaClass.simpleName}")
        }
    }

    /** Cancels every job except collection. */
    fun cancelAccountJobs(context: Context) {
        for (id in ACCOUNT_JOBS) cancel(context, id)
    }

    private fun scheduler(context: Context): JobScheduler? =
        context.getSystemService(JobScheduler::class.java)

    private fun builder(context: Context, id: Int): JobInfo.Builder =
        JobInfo.Builder(id, ComponentName(context, NsJobService::class.java))
            // Extras persist with the job description; ensurePeriodic checks
            // the spec version stored here.
            .setExtras(PersistableBundle().apply { putInt(SPEC_KEY, SPEC_VERSION) })

    /**
     * Leave an already-pending periodic job with the same spec alone; anything
     * else (missing, or registered with a different spec) is (re)scheduled,
     * which replaces whatever is there.
     */
    private fun ensurePeriodic(context: Context, builder: JobInfo.Builder): Boolean {
        // Built once so the comparison and the submission use the same JobInfo.
        val wanted = builder.build()
        val matches = try {
            val pending = scheduler(context)?.getPendingJob(wanted.id)
            pending != null &&
                pending.isPeriodic &&
                pending.intervalMillis == wanted.intervalMillis &&
                pending.flexMillis == wanted.flexMillis &&
                pending.isPersisted == wanted.isPersisted &&
                pending.isRequireBatteryNotLow == wanted.isRequireBatteryNotLow &&
                pending.extras.getInt(SPEC_KEY, 0) == SPEC_VERSION
        } catch (_: RuntimeException) {
            false
        }
        // getPendingJob failing counts as a mismatch, so the job is submitted again rather than
        // left possibly unregistered.
        return matches || submit(context, wanted)
    }

    /** With [keepIfScheduled], an already-pending job is left as is. */
    private fun scheduleOnce(
        context: Context,
        builder: JobInfo.Builder,
        keepIfScheduled: Boolean,
    ): Boolean {
        val job = builder.build()
        // Reports true without rescheduling, so the pending job keeps its original timing.
        if (keepIfScheduled && isScheduled(context, job.id)) return true
        return submit(context, job)
    }

    private fun submit(context: Context, job: JobInfo): Boolean =
        try {
            // A null scheduler gives null here, which is not RESULT_SUCCESS, so the call returns
            // false.
            scheduler(context)?.schedule(job) == JobScheduler.RESULT_SUCCESS
        } catch (e: RuntimeException) {
            Log.w(TAG, "schedule ${job.id} failed: ${e.javaClass.simpleName}")
            false
        }
}
