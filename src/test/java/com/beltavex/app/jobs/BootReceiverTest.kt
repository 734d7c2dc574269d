package com.beltavex.app.jobs

import android.app.AlarmManager
import android.app.job.JobScheduler
import android.content.Intent
import android.os.SystemClock
import com.beltavex.app.core.ClockRef
import com.beltavex.app.core.DayMath
import com.beltavex.app.data.Kv
import com.beltavex.app.data.freshApp
import com.beltavex.app.data.row
import com.beltavex.app.notify.Alarms
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val app = freshApp()
    private val jobs = app.getSystemService(JobScheduler::class.java)
    private val alarms = app.getSystemService(AlarmManager::class.java)

    /** Sends [action] to the manifest receiver and waits for its background work. */
    private fun send(action: String, extra: String? = null) {
        jobs.cancelAll(); alarms.cancelAll()
        app.sendBroadcast(Intent(action).setClass(app, BootReceiver::class.java).putExtra(Intent.EXTRA_TIMEZONE, extra))
        shadowOf(app.mainLooper).idle()
        (BootReceiver::class.java.getDeclaredField("executor").apply { isAccessible = true }.get(null) as ExecutorService).submit {}.get()
        // Every broadcast ends with the alarms re-armed.
        assertEquals(listOf(Alarms.REPORT), shadowOf(alarms).scheduledAlarms.map { shadowOf(it.operation).savedIntent.getIntExtra(Alarms.EXTRA_CODE, 0) })
    }

    @Test fun bootUpdateClockAndZone() {
        send(Intent.ACTION_BOOT_COMPLETED)
        assertEquals(listOf(Jobs.COLLECT), jobs.allPendingJobs.map { it.id })   // not signed in: no SYNC
        assertEquals("Etc/UTC", row("SELECT tz FROM zone"))
        val ref = ClockRef.parse(row("SELECT v FROM kv WHERE k = ?", Kv.CLOCK_REF))!!
        assertEquals(SystemClock.elapsedRealtime(), ref.elapsed)

        send(Intent.ACTION_MY_PACKAGE_REPLACED)
        assertEquals(listOf(Jobs.COLLECT), jobs.allPendingJobs.map { it.id })

        // The wall clock jumped two days ahead of the elapsed clock: the skipped days are made and marked partial.
        val now = System.currentTimeMillis()
        val today = Math.floorDiv(now, DayMath.DAY_MS)
        com.beltavex.app.data.sql("UPDATE kv SET v = ? WHERE k = ?", ClockRef(now - 2 * DayMath.DAY_MS, SystemClock.elapsedRealtime(), ref.boot).toJson(), Kv.CLOCK_REF)
        send(Intent.ACTION_TIME_CHANGED)
        assertEquals("1,1", row("SELECT q & 1, (SELECT q & 1 FROM day WHERE day = ?) FROM day WHERE day = ?", today - 1, today - 2))
        assertEquals(listOf(Jobs.COLLECT), jobs.allPendingJobs.map { it.id })   // the refresh ran and took the slot

        // The zone moved east: it is logged and today's row takes the new zone.
        val utc = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        try { send(Intent.ACTION_TIMEZONE_CHANGED, "Asia/Tokyo") } finally { TimeZone.setDefault(utc) }
        assertEquals("Etc/UTC,Asia/Tokyo", row("SELECT group_concat(tz) FROM (SELECT tz FROM zone ORDER BY since_ms)"))
        assertEquals("Asia/Tokyo", row("SELECT tz FROM day WHERE day = ?", Math.floorDiv(now + 9 * 3600_000L, DayMath.DAY_MS)))
    }
}
