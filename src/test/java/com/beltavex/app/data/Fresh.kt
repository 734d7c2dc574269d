package com.beltavex.app.data

import android.app.Application
import android.os.Looper
import com.beltavex.app.notify.Channels
import com.beltavex.app.usage.NotificationCounter
import com.beltavex.app.usage.RollupRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

internal fun setStatic(cls: Class<*>, field: String, v: Any?) = cls.getDeclaredField(field).apply { isAccessible = true }.set(null, v)

/** Robolectric keeps statics across tests but gives each test new files and clocks: start as a new process would. */
internal fun freshApp(): Application {
    Db::class.java.getDeclaredField("instance").apply { isAccessible = true }.let { f ->
        (f.get(null) as Db?)?.let { Db.onWriter { it.close() } }
        f.set(null, null)
    }
    Counters.discardPending()
    setStatic(Counters::class.java, "appContext", null)
    setStatic(RollupRunner::class.java, "lastRunElapsed", 0L)
    setStatic(RollupRunner::class.java, "collectScheduled", false)
    setStatic(Channels::class.java, "created", false)
    setStatic(NotificationCounter::class.java, "connected", false)
    return RuntimeEnvironment.getApplication()
}

/** Waits for the app's background threads, running the main looper meanwhile. */
internal fun await(what: String, cond: () -> Boolean) {
    val end = System.nanoTime() + 10_000_000_000L
    while (!cond()) {
        shadowOf(Looper.getMainLooper()).idle()
        check(System.nanoTime() < end) { "timed out: $what" }
        Thread.sleep(10)
    }
}

/** The first row of [sql] as "a,b,c", or null. */
internal fun row(sql: String, vararg args: Any?): String? = Db.get(RuntimeEnvironment.getApplication()).read { db ->
    db.select(sql, *args).use { c -> if (c.moveToFirst()) (0 until c.columnCount).joinToString(",") { c.getString(it) ?: "null" } else null }
}

internal fun sql(sql: String, vararg args: Any?) = Db.get(RuntimeEnvironment.getApplication()).write { it.exec(sql, *args) }
