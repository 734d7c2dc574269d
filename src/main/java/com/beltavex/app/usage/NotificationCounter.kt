package com.beltavex.app.usage

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

import com.beltavex.app.core.NotifRule
import com.beltavex.app.data.Counters

import java.util.HashMap
import java.util.HashSet

/**
 * The source for notifications-received counting. It only runs once the user grants this service.
 * The listener never reads notification text; it uses the key, flags and package a post belongs to.
 *
 * Whether a post counts is decided by [com.beltavex.app.core.NotifRule].
 */
class NotificationCounter : NotificationListenerService() {

    /**
     * Both are reset and [showing] is re-seeded with the notifications already showing, so a later
     * update to one of them is not taken as a first post.
     */
    override fun onListenerConnected() {
        showing.clear()
        lastCounted.clear()
        try {
            activeNotifications?.forEach { sbn -> sbn?.key?.let(showing::add) }
        } catch (ignored: RuntimeException) {
            // The framework may refuse this read; counting goes on regardless.
        }
        // Set only after seeding, so the flag is never true while the seed is still being read.
        connected = true
        // Report the listener as connected.
        Counters.listener(this, true)
    }

    override fun onListenerDisconnected() {
        showing.clear()
        lastCounted.clear()
        connected = false
        Counters.listener(this, false)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        val key = sbn?.key ?: return
        val pkg = sbn.packageName ?: return
        // True only when the key is not yet tracked; an update to a showing notification reuses
        // its key and yields false.
        val firstPost = showing.add(key)
        // Monotonic time, so the gap since the last counted post is not thrown off by wall-clock
        // changes.
        val now = SystemClock.elapsedRealtime()
        val counts = NotifRule.counts(
            key = key,
            isNew = firstPost,
            flags = sbn.notification?.flags ?: 0,
            isOngoing = sbn.isOngoing,
            pkg = pkg,
            nowElapsed = now,
            lastCountedElapsed = lastCounted[key]
        )
        if (!counts) {
            return
        }
        // Stored only for counted posts, so the lastCountedElapsed handed to NotifRule is always the
        // elapsed-realtime of the last counted post for this key.
        lastCounted[key] = now
        Counters.notification(this, pkg, countTime(sbn.postTime))
    }

    /**
     * Forgetting the key makes its next post a first post again.
     */
    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        val key = sbn?.key ?: return
        showing.remove(key)
        lastCounted.remove(key)
    }

    companion object {
        /**
         * Uses the wall clock instead of a post time that is more than a minute old or lies in the future.
         */
        internal fun countTime(postTime: Long, wallNow: Long = System.currentTimeMillis()): Long =
            if (postTime < wallNow - STALE_POST_MS || postTime > wallNow) wallNow else postTime

        /**
         * A post exactly this old is kept. With wallNow 1_000_000, postTime 940_000 is kept, while
         * 939_999 or 1_000_001 becomes 1_000_000.
         */
        private const val STALE_POST_MS = 60_000L

        /** True while the listener is bound. */
        @Volatile
        var connected = false
            /**
             * Only the connect and disconnect callbacks change this.
             */
            private set

        /** Any failure reading the setting means the listener is not enabled. */
        fun isEnabled(context: Context): Boolean {
            val me = ComponentName(context, NotificationCounter::class.java)
            return try {
                // A missing setting becomes "", which splits to one blank entry that unflattens to
                // null and never matches.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
                    val enabled = Settings.Secure.getString(
                        context.contentResolver,
                        ENABLED_LISTENERS
                    ).orEmpty()
                    enabled.split(':').any { ComponentName.unflattenFromString(it) == me }
                } else {
                    // isNotificationListenerAccessGranted exists only from O_MR1 on.
                    val manager = context.getSystemService(NotificationManager::class.java)
                    manager?.isNotificationListenerAccessGranted(me) == true
                }
            } catch (ignored: RuntimeException) {
                false
            }
        }

        fun settingsIntent(): Intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)

        // The setting is a colon-separated list of flattened component names.
        private const val ENABLED_LISTENERS = "enabled_notification_listeners"
    }

    private val showing = HashSet<String>()

    // Elapsed-realtime of the last counted post, per key.
    private val lastCounted = HashMap<String, Long>()
}
