package com.beltavex.app.jobs

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.util.Log
import com.beltavex.app.account.Account
import com.beltavex.app.account.ConfigFetcher
import com.beltavex.app.account.HistoryImport
import com.beltavex.app.account.SyncRunner
import com.beltavex.app.config.ActiveConfig
import com.beltavex.app.usage.RollupRunner
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * One service class for every job: the job id picks the work.
 */
class NsJobService : JobService() {
    /**
     * Shared by all service instances: jobs run one at a time, in the order they start.
     */
    private companion object {
        const val TAG = "NoScrollJobs"

        // Single daemon thread, so job work runs off the main thread.
        val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "noscroll-jobs").apply { isDaemon = true }
        }
    }

    override fun onStartJob(params: JobParameters): Boolean {
        val id = params.jobId
        val work = workFor(id)
        if (work == null) {
            // An id with no work is cancelled so it won't be delivered again.
            Jobs.cancel(this, id)
            return false
        }
        // Application context, since the work can outlive this service instance.
        val context = applicationContext
        executor.execute {
            ActiveConfig.load(context)
            try {
                work.invoke(context)
            } catch (e: Exception) {
                // Only the exception type is logged.
                Log.w(TAG, "job $id failed: ${e.javaClass.simpleName}")
            } finally {
                // In finally, so every started job is released; false means it is never retried.
                jobFinished(params, false)
            }
        }
        // The work continues on the executor until jobFinished.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // Periodic jobs run again on their own schedule; one-shots ask to be
        // rescheduled.
        return params.jobId != Jobs.COLLECT && params.jobId != Jobs.SYNC
    }

    private fun workFor(id: Int): ((Context) -> Unit)? = when (id) {
        Jobs.COLLECT -> RollupRunner::collect
        Jobs.SYNC, Jobs.SYNC_SOON, Jobs.SYNC_RETRY -> SyncRunner::run
        Jobs.CONFIG -> ConfigFetcher::run
        Jobs.HISTORY -> HistoryImport::run
        Jobs.STATUS -> Account::refreshStatus
        else -> null
    }
}
