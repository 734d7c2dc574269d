package com.beltavex.app.usage

import android.app.usage.UsageEvents
import android.app.usage.UsageEventsQuery
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Build

import com.beltavex.app.core.Ev
import com.beltavex.app.core.UsageEvent

import java.util.ArrayList

/**
 * The adapter to the OS's usage-event stream. Everything it returns is an [Ev]; the framework's types
 * never leave this class.
 *
 * The keep-set is derived from [UsageEvent.COLLECTED].
 */
class UsageCollector(context: Context) {

    private val manager = context.getSystemService(UsageStatsManager::class.java)

    /**
     * The kept events in [[from], [to]), or null when they cannot be read.
     *
     * Null means "no reading" and is not the same as an empty range.
     */
    fun query(from: Long, to: Long): List<Ev>? {
        // An empty or reversed range is a valid empty reading, returned without touching the
        // manager.
        if (to <= from) {
            return emptyList()
        }
        // No service or no event stream means no reading, not an empty one.
        val manager = manager ?: return null
        return try {
            read(open(manager, from, to) ?: return null)
        } catch (ignored: RuntimeException) {
            // A failed read means no reading.
            null
        }
    }

    /** Newer versions filter the event types in the query itself. */
    private fun open(usm: UsageStatsManager, from: Long, to: Long): UsageEvents? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // UsageEventsQuery exists only from VANILLA_ICE_CREAM on.
            usm.queryEvents(
                UsageEventsQuery.Builder(from, to)
                    .setEventTypes(*UsageEvent.COLLECTED)
                    .build()
            )
        } else {
            // Older versions return every type; read drops the unkept ones.
            usm.queryEvents(from, to)
        }

    private fun read(events: UsageEvents): List<Ev> {
        val result = ArrayList<Ev>(1_024)
        // One Event is reused for every record, so its fields are copied into an Ev before the
        // next call.
        val event = UsageEvents.Event()
        while (events.hasNextEvent() && events.getNextEvent(event)) {
            // Skip types outside the kept set.
            val type = event.eventType
            // The bounds check keeps the KEEP lookup in range for any type the OS reports.
            if (type < 0 || type >= KEEP.size || !KEEP[type]) {
                continue
            }
            result += if (hasPackage(type)) {
                // Missing names are stored as "".
                Ev(event.timeStamp, type, event.packageName ?: "", event.className ?: "")
            } else {
                Ev(event.timeStamp, type)
            }
        }
        return result
    }

    private companion object {
        /**
         * Every type in COLLECTED must be below 64, or building this array throws.
         */
        val KEEP = BooleanArray(64).also { flags ->
            for (type in UsageEvent.COLLECTED) {
                flags[type] = true
            }
        }

        // Event types whose package and class names are kept.
        fun hasPackage(type: Int): Boolean = when (type) {
            // Other kept types are stored with only time and type.
            UsageEvent.MOVE_TO_FOREGROUND, UsageEvent.MOVE_TO_BACKGROUND,
            UsageEvent.USER_INTERACTION, UsageEvent.ACTIVITY_STOPPED -> true
            else -> false
        }
    }
}
