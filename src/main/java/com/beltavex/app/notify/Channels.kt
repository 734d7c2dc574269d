package com.beltavex.app.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import com.beltavex.app.R

/**
 * The app's notification channels.
 *
 * Report and reminders show at default importance with a badge; focus and
 * status stay low and unbadged.
 */
object Channels {

    const val REPORT = "report"
    const val REMINDERS = "reminders"
    const val FOCUS = "focus"
    const val STATUS = "status"

    private const val TAG = "NoScrollNotify"

    /**
     * Not atomic with the create call, so two threads can both create the channels. Repeating the
     * call with the same ids does not make duplicate channels.
     */
    @Volatile private var created = false

    /** Idempotent and cheap after the first call. */
    fun ensure(context: Context) {
        if (created) return
        val app = context.applicationContext

        try {
            // No manager: leave it for the next call rather than marking done.
            val manager = app.getSystemService(NotificationManager::class.java) ?: return

            manager.createNotificationChannels(
                listOf(
                    NotificationChannel(REPORT, app.getString(R.string.notify_channel_report),
                        NotificationManager.IMPORTANCE_DEFAULT).apply { setShowBadge(true) },
                    NotificationChannel(REMINDERS, app.getString(R.string.notify_channel_reminders),
                        NotificationManager.IMPORTANCE_DEFAULT).apply { setShowBadge(true) },
                    NotificationChannel(FOCUS, app.getString(R.string.notify_channel_focus),
                        NotificationManager.IMPORTANCE_LOW).apply { setShowBadge(false) },
                    NotificationChannel(STATUS, app.getString(R.string.notify_channel_status),
                        NotificationManager.IMPORTANCE_LOW).apply { setShowBadge(false) },
                ),
            )
            // Marked only after the create call returns, so a thrown exception leaves the next
            // call to try again.
            created = true
        } catch (e: RuntimeException) {
            // Logs only the exception class; the done flag stays unset.
            Log.w(TAG, "channels: ${e.javaClass.simpleName}")
        }
    }
}
