package com.beltavex.app.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.beltavex.app.Prefs
import com.beltavex.app.Pro
import com.beltavex.app.TrackedApps
import com.beltavex.app.config.ActiveConfig
import com.beltavex.app.core.Feature
import com.beltavex.app.core.ZoneSpans
import com.beltavex.app.enforce.Bedtime
import com.beltavex.app.enforce.FocusController
import com.beltavex.app.enforce.ZenController
import com.beltavex.app.usage.AppCatalog
import java.time.ZoneId

/**
 * Receives the alarms armed by [Alarms]. An alarm fires, does its work, then re-arms the
 * schedule so the next one is always scheduled. The work is done off the main thread via
 * [goAsync].
 */
class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing code extra reads as 0. handle then does nothing, but the schedule is still
        // re-armed.
        val code = when (intent.action) {
            "com.beltavex.app.notify.ALARM" -> intent.getIntExtra("code", 0)
            "com.beltavex.app.notify.START_BEDTIME" -> Alarms.START_BEDTIME   // start bedtime now
            else -> return
        }
        val app = context.applicationContext
        // Record the moment the report, wind-down and morning alarms fired.
        when (code) {
            Alarms.REPORT, Alarms.WIND_DOWN, Alarms.MORNING -> Alarms.markFired(app, code, System.currentTimeMillis())
        }
        // goAsync keeps the broadcast alive after onReceive returns, until pending.finish() is
        // called.
        val pending = goAsync()
        Alarms.executor.execute {
            ActiveConfig.load(app)
            try {
                handle(app, code)
            } catch (e: Exception) {
                Log.w(TAG, "event $code: ${e.javaClass.simpleName}")
            } finally {
                // Re-arming sits in finally so a failing handler never breaks the chain of future
                // alarms. finish() comes last so the receiver stays alive until the schedule is
                // set.
                Alarms.rearm(app)
                pending.finish()
            }
        }
    }

    private fun handle(app: Context, code: Int) {
        when (code) {
            Alarms.START_BEDTIME -> {
                Notifier.cancel(app, Notifier.ID_WIND_DOWN)  // the start's now underway
                enforce(app, code)
            }
            Alarms.REPORT -> Reports.onReportAlarm(app)
            Alarms.WIND_DOWN -> windDown(app)
            Alarms.MORNING -> Reports.onMorningAlarm(app)
            Alarms.FOCUS_END, Alarms.EDGE -> enforce(app, code)   // focus end and schedule edges
            else -> Unit
        }
    }

    /** A schedule rolled over: re-snap every enforcement surface to the new state. */
    private fun enforce(app: Context, code: Int) {
        // Only the manual start forces bedtime on. Boundary alarms just re-sync the controllers.
        if (code == Alarms.START_BEDTIME) Bedtime.startNow(app)
        FocusController.refresh(app)
        ZenController.resync(app)
    }

    /** Posts the wind-down nudge when a bedtime window is about to start. */
    private fun windDown(app: Context) {
        val prefs = Prefs(app)
        val bedtime = Alarms.bedtime(prefs) ?: return
        val mins = Alarms.Settings(app).winddownMin
        if (mins <= 0) return                      // no wind-down warning
        // Guard against a stale alarm: only warn if the next window start is within the lead.
        val now = System.currentTimeMillis()
        val next = Alarms.nextStart(now, bedtime, ZoneSpans.of(ZoneId.systemDefault())) ?: return
        // With a 10-minute lead, a start 11 minutes away still warns, but one 12 minutes away does
        // not.
        if (next.atMs - now > (mins + 1) * 60_000L) return
        // Rounds to the nearest minute, so 9m40s reads as 10. The floor of 1 keeps the nudge from
        // saying 0 minutes.
        val leadMin = ((next.atMs - now + 30_000L) / 60_000L).toInt().coerceAtLeast(1)
        // Paused apps are listed only under Pro. Free shows the plain nudge.
        val pro = Pro.allows(app, Feature.BEDTIME)
        val paused = if (pro) pausedApps(app, prefs) else emptyList()
        Notifier.windDown(app, leadMin, paused, bedtime.startMin, pro)
    }

    /** The installed tracked apps the bedtime cap would pause, by name. */
    private fun pausedApps(app: Context, prefs: Prefs): List<String> {
        val cap = prefs.sleepApps
        // Keeps the TrackedApps order and lists a name shared by several packages once.
        val out = LinkedHashSet<String>()
        for ((pkg, name) in TrackedApps.names) {
            if (name in cap && name !in out && AppCatalog.isInstalled(app, pkg)) out.add(name)
        }
        return out.toList()
    }

    private companion object {
        const val TAG = "NoScrollAlarms"
    }
}
