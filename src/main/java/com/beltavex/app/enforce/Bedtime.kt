package com.beltavex.app.enforce

import android.content.Context
import android.os.SystemClock
import com.beltavex.app.Prefs
import com.beltavex.app.Pro
import com.beltavex.app.config.ActiveConfig
import com.beltavex.app.core.BedtimeState
import com.beltavex.app.core.EnforcementPolicy
import com.beltavex.app.core.Feature
import com.beltavex.app.core.Schedule
import com.beltavex.app.core.ScheduleMath
import com.beltavex.app.core.ZoneSpans
import com.beltavex.app.notify.Alarms
import java.time.ZoneId

/**
 * The bedtime window, from the settings and memory alone (no database), so the main thread can
 * read it on every event.
 */
object Bedtime {
    /** Wall-ms end of a bedtime started early from the wind-down notice. */
    private const val KEY_STARTED_UNTIL = "sleep_started_until"

    /** The re-open pass, in memory only: a restart ends it. */
    @Volatile private var unlockUntilElapsed = 0L

    fun schedule(prefs: Prefs): Schedule? = Alarms.bedtime(prefs)

    private fun sp(context: Context) = context.getSharedPreferences(Prefs.FILE, Context.MODE_PRIVATE)

    /** When the running bedtime ends (window or early start), or null when none runs. */
    private fun until(context: Context, prefs: Prefs, nowWall: Long): Long? {
        val s = schedule(prefs) ?: return null
        val zone = ZoneId.systemDefault()
        val window = if (!ScheduleMath.inWindow(nowWall, zone, s)) null
            else EnforcementPolicy.windowAt(nowWall, s, ZoneSpans.of(zone))?.endMs
        val started = sp(context).getLong(KEY_STARTED_UNTIL, 0L).takeIf { it > nowWall }
        return listOfNotNull(window, started).maxOrNull()
    }

    fun state(context: Context, nowWall: Long, nowElapsed: Long): BedtimeState? {
        val prefs = Prefs(context)
        val until = until(context, prefs, nowWall) ?: return null
        // sleep_apps holds display names; the policy matches packages.
        val names = prefs.sleepApps
        val apps = ActiveConfig.current().trackedNames.filterValues { it in names }.keys
        return BedtimeState(apps, unlockUntilElapsed.takeIf { it > nowElapsed } ?: 0L, until,
            prefs.sleepAllowUnlock && !prefs.sleepStrict)
    }

    /** Whether bedtime pauses apps right now: running, allowed by Pro, and no re-open pass. */
    fun isPausing(context: Context): Boolean {
        val now = SystemClock.elapsedRealtime()
        val s = state(context, System.currentTimeMillis(), now) ?: return false
        return Pro.allows(context, Feature.BEDTIME) && now >= s.unlockUntilElapsed
    }

    /** Running, whatever the re-open pass: DND stays on through it. */
    fun isActive(context: Context): Boolean =
        until(context, Prefs(context), System.currentTimeMillis()) != null

    fun unlock(context: Context) {
        unlockUntilElapsed = SystemClock.elapsedRealtime() + EnforcementPolicy.BEDTIME_UNLOCK_MS
    }

    /**
     * Starts bedtime now, until the running window ends or the coming one does. The wind-down
     * notice that offers this never expires, so a coming window starts early only when it begins
     * within the wind-down lead, with the minute of slack the notice itself allows.
     */
    fun startNow(context: Context) {
        val s = schedule(Prefs(context)) ?: return
        val now = System.currentTimeMillis()
        val zones = ZoneSpans.of(ZoneId.systemDefault())
        val lead = (Alarms.Settings(context).winddownMin + 1) * 60_000L
        val window = EnforcementPolicy.windowAt(now, s, zones)
            ?: Alarms.nextStart(now, s, zones)?.takeIf { it.atMs - now <= lead }
                ?.let { EnforcementPolicy.windowAt(it.atMs, s, zones) }
            ?: return
        sp(context).edit().putLong(KEY_STARTED_UNTIL, window.endMs).apply()
    }

    class Settings(context: Context) {
        private val app = context.applicationContext
        private val sp = sp(app)

        var dnd: Boolean
            get() = sp.getBoolean(KEY_DND, false)
            set(v) { sp.edit().putBoolean(KEY_DND, v).apply(); ZenController.resyncSoon(app) }

        var grayscale: Boolean
            get() = sp.getBoolean(KEY_GRAYSCALE, false)
            set(v) { sp.edit().putBoolean(KEY_GRAYSCALE, v).apply(); ZenController.resyncSoon(app) }

        companion object {
            const val KEY_DND = "sleep_dnd"
            const val KEY_GRAYSCALE = "sleep_grayscale"
        }
    }
}
