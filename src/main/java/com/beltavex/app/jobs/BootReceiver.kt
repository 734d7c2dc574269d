package com.beltavex.app.jobs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.beltavex.app.account.Account
import com.beltavex.app.config.ActiveConfig
import com.beltavex.app.enforce.ZenController
import com.beltavex.app.notify.Alarms
import com.beltavex.app.usage.RollupRunner
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * System broadcasts that invalidate scheduled work or the clock:
 *
 *   BOOT_COMPLETED / MY_PACKAGE_REPLACED — jobs are scheduled again and the
 *     rollups are told about the new boot or checked against the clock.
 *   TIME_SET / TIMEZONE_CHANGED — the rollups are refreshed when the clock
 *     or the zone moved.
 *
 * The receiver runs on the main thread with a short time budget, so the work
 * happens on [executor] and the receiver only snapshots the new zone.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Runs for every broadcast, before the action is filtered.
        ActiveConfig.loadAsync(context)
        val action = intent.action ?: return
        if (action !in ACTIONS) return

        val app = context.applicationContext
        // The snapshot that cannot wait for the executor to catch up.
        val zone = if (action == Intent.ACTION_TIMEZONE_CHANGED) {
            // Read here while the intent is at hand; it may be null, and logZone receives whatever
            // arrived.
            intent.getStringExtra(EXTRA_TIME_ZONE)
        } else {
            null
        }

        // Keeps the broadcast open past onReceive until finish() in the finally block.
        val pending = goAsync()
        executor.execute {
            try {
                handle(app, action, zone)
            } catch (e: Exception) {
                Log.w(TAG, "$action failed: ${e.javaClass.simpleName}")
            } finally {
                // Always restore the DND rules and alarms, then release the broadcast.
                ZenController.resync(app)
                Alarms.rearm(app)
                pending.finish()
            }
        }
    }

    private fun handle(app: Context, action: String, zone: String?) {
        when (action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            -> {
                Jobs.scheduleCollect(app)
                if (Account.isSignedIn(app)) Jobs.scheduleSync(app)
                RollupRunner.logZone(app)
                // A fresh boot is always reported; an update only refreshes the rollups when
                // checkClock reports a change.
                if (action == Intent.ACTION_BOOT_COMPLETED) {
                    RollupRunner.newBoot(app)
                } else if (RollupRunner.checkClock(app)) {
                    RollupRunner.refresh(app, force = true)
                }
            }

            Intent.ACTION_TIME_CHANGED -> if (RollupRunner.checkClock(app)) {
                RollupRunner.refresh(app, force = true)
            }

            Intent.ACTION_TIMEZONE_CHANGED -> {
                RollupRunner.logZone(app, zone)
                RollupRunner.refresh(app, force = true)
            }
        }
    }

    companion object {
        /** Extra carrying the new zone id on TIMEZONE_CHANGED. */
        private const val EXTRA_TIME_ZONE = "time-zone"
        private val ACTIONS = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
        )

        private const val TAG = "NoScrollBoot"

        /**
         * One thread handles broadcasts one at a time in arrival order; as a daemon it never keeps
         * the process alive.
         */
        private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "noscroll-boot").apply { isDaemon = true }
        }
    }
}
