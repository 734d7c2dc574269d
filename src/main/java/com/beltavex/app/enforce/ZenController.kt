package com.beltavex.app.enforce

import android.app.AutomaticZenRule
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.service.notification.Condition
import android.service.notification.ZenDeviceEffects
import android.util.Log
import com.beltavex.app.MainActivity
import com.beltavex.app.Prefs
import com.beltavex.app.Pro
import com.beltavex.app.R
import com.beltavex.app.core.Feature
import com.beltavex.app.data.Kv

/**
 * The platform DND rules drive Focus and Bedtime; this file only switches DND
 * around them.
 *
 * Nothing here is private API. Below API 29 everything is a no-op, and rules
 * are only touched while the notification-policy grant is held.
 */
object ZenController {
    const val FOCUS = "focus"
    const val BEDTIME = "bedtime"

    private val lock = Any()

    /**
     * Any kind other than FOCUS maps to the bedtime key, so an unknown kind reads and writes the
     * bedtime rule's id.
     */
    private fun key(kind: String) = if (kind == FOCUS) "zen_rule_focus" else "zen_rule_bedtime"

    /** Whether notification-policy access is granted; never throws. */
    fun hasAccess(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < 29) return false
        return try {
            context.getSystemService(NotificationManager::class.java)?.isNotificationPolicyAccessGranted == true
        } catch (_: RuntimeException) {
            false
        }
    }

    /**
     * Brings both rules in line with the current settings. Reads are as
     * blocking as the writes, so this should not run on the UI thread.
     */
    fun resync(context: Context) {
        if (Build.VERSION.SDK_INT < 29) return
        val app = context.applicationContext
        try {
            // One lock around the whole read, create and store sequence: two overlapping resyncs
            // could otherwise both find no rule, both add one, and leave one id unrecorded.
            synchronized(lock) { resyncQ(app) }
        } catch (e: RuntimeException) {
            // A failing Zen service is logged, not thrown.
            Log.w(TAG, "resync: ${e.javaClass.simpleName}")
        }
    }

    fun resyncSoon(context: Context) {
        val app = context.applicationContext
        // The application context is captured, so a queued resync holds no Activity.
        EnforceIo.post { resync(app) }
    }

    /** [Status] the settings row shows; a crash reads as fine, not broken. */
    fun status(context: Context, kind: String): Status {
        if (Build.VERSION.SDK_INT < 29) return Status.UNSUPPORTED
        val app = context.applicationContext
        return try {
            statusQ(app, kind)
        } catch (e: RuntimeException) {
            Log.w(TAG, "status: ${e.javaClass.simpleName}")
            Status.OK
        }
    }

    /** Asynchronous [status]; the reading is a system call, so it runs off
     *  the main thread and the result is delivered back on it. */
    fun status(context: Context, kind: String, onResult: (Status) -> Unit) {
        val app = context.applicationContext
        EnforceIo.post {
            val result = status(app, kind)
            EnforceIo.main { onResult(result) }
        }
    }

    enum class Status { UNSUPPORTED, NOT_NEEDED, NEEDS_ACCESS, OFF_IN_SETTINGS, OK }

    private class Want(
        val configured: Boolean,
        val active: Boolean,
        val filter: Int,
        /** Monochrome device effect; only bedtime uses it, on API 35+. */
        val grayscale: Boolean,
    )

    private fun want(app: Context, kind: String): Want {
        if (kind == FOCUS) {
            val config = FocusController.zen(app)
            // Losing Pro makes focus unconfigured, which [apply] treats as switching its rule off.
            val on = config.configured && Pro.allows(app, Feature.FOCUS_SCHEDULES)
            return Want(on, on && config.active, NotificationManager.INTERRUPTION_FILTER_PRIORITY, false)
        }
        val s = Bedtime.Settings(app)
        val curfew = s.dnd
        /**
         * Device effects exist only from API 35, so below that a grayscale-only bedtime counts as
         * not configured.
         */
        val gray = s.grayscale && Build.VERSION.SDK_INT >= 35
        // Bedtime is one switch. The Pro gate sits here so that an expired
        // trial also disarms a night that is already in progress.
        val on = (curfew || gray) && Prefs(app).sleepEnabled &&
                Pro.allows(app, Feature.BEDTIME)
        /**
         * With curfew off but grayscale on, the filter is ALL: the rule silences nothing and only
         * turns the screen monochrome.
         */
        return Want(
            on, on && Bedtime.isActive(app),
            if (curfew) NotificationManager.INTERRUPTION_FILTER_PRIORITY
                       else NotificationManager.INTERRUPTION_FILTER_ALL,
            gray,
        )
    }

    // Every call below is a Binder round-trip into the Zen service and must not
    // run on the UI thread; [statusQ] is deliberately read-only.

    private fun statusQ(app: Context, kind: String): Status {
        // Checked before access, so a user with nothing configured is never asked for the grant.
        if (!want(app, kind).configured) return Status.NOT_NEEDED
        val nm = app.getSystemService(NotificationManager::class.java) ?: return Status.UNSUPPORTED
        if (!nm.isNotificationPolicyAccessGranted) return Status.NEEDS_ACCESS
        // A missing id or a vanished rule reads as OK because the next resync recreates it.
        val id = Kv.get(app, key(kind)) ?: return Status.OK
        val rule = ruleOrNull(nm, id) ?: return Status.OK
        return if (rule.isEnabled) Status.OK else Status.OFF_IN_SETTINGS
    }

    private fun resyncQ(app: Context) {
        val nm = app.getSystemService(NotificationManager::class.java) ?: return
        val focus = want(app, FOCUS)
        val bedtime = want(app, BEDTIME)
        if (!nm.isNotificationPolicyAccessGranted) return
        apply(app, nm, FOCUS, focus)
        apply(app, nm, BEDTIME, bedtime)
    }

    private fun apply(app: Context, nm: NotificationManager, kind: String, want: Want) {
        var id = Kv.get(app, key(kind))
        // A stored id whose rule was deleted yields null here, and the rule is created again below
        // under a new id.
        val existing = id?.let { ruleOrNull(nm, it) }

        if (!want.configured) {
            // Not configured means off. A rule the user disabled
            // must not be switched back on.
            if (id != null && existing != null && existing.isEnabled) setState(app, nm, id, kind, false)
            return
        }

        if (existing == null) {
            // Ours to create; never adopt a rule by name, ids are ours.
            id = nm.addAutomaticZenRule(build(app, kind, want)) ?: return
            Kv.put(app, key(kind), id)
        } else {
            if (!existing.isEnabled) return // respect a disable
            // Rewritten only when the filter or grayscale changed, so an unchanged rule is left as
            // it is.
            if (differs(existing, want)) nm.updateAutomaticZenRule(id, build(app, kind, want))
        }
        // id is non-null here: either it was just returned by addAutomaticZenRule, or it located
        // [existing].
        setState(app, nm, id!!, kind, want.active)
    }

    private fun setState(app: Context, nm: NotificationManager, id: String, kind: String, on: Boolean) {
        val summary = app.getString(
            if (kind == FOCUS) R.string.enforce_zen_focus_on else R.string.enforce_zen_bedtime_on,
        )
        nm.setAutomaticZenRuleState(
            id, Condition(conditionId(app, kind), summary, if (on) Condition.STATE_TRUE else Condition.STATE_FALSE),
        )
    }

    private fun differs(rule: AutomaticZenRule, want: Want): Boolean {
        if (rule.interruptionFilter != want.filter) return true
        // A rule with no device effects counts as not grayscale.
        if (Build.VERSION.SDK_INT >= 35 && (rule.deviceEffects?.shouldDisplayGrayscale() == true) != want.grayscale) return true
        return false
    }

    private fun build(app: Context, kind: String, want: Want): AutomaticZenRule {
        val name = app.getString(if (kind == FOCUS) R.string.enforce_zen_focus else R.string.enforce_zen_bedtime)
        val component = ComponentName(app, MainActivity::class.java)
        val condition = conditionId(app, kind)
        return if (Build.VERSION.SDK_INT >= 35) {
            val builder = AutomaticZenRule.Builder(name, condition)
                .setConfigurationActivity(component)
                .setInterruptionFilter(want.filter)
                .setEnabled(true)
            // Monochrome rides on the rule as a device effect; only the
            // bedtime rule carries one.
            if (kind == BEDTIME) {
                builder.setDeviceEffects(
                    ZenDeviceEffects.Builder().setShouldDisplayGrayscale(want.grayscale).build(),
                )
            }
            builder.build()
        } else {
            // This constructor carries no device effects; below API 35 want.grayscale is always
            // false.
            @Suppress("DEPRECATION")
            AutomaticZenRule(name, null, component, condition, null, want.filter, true)
        }
    }

    private fun ruleOrNull(nm: NotificationManager, id: String): AutomaticZenRule? = try {
        nm.getAutomaticZenRule(id)
    } catch (_: SecurityException) {
        null // access was revoked underneath us
    } catch (_: IllegalArgumentException) {
        null // the rule no longer exists
    }

    /**
     * The kind is one extra path segment, so FOCUS and BEDTIME get distinct condition ids.
     */
    fun conditionId(context: Context, kind: String): Uri =
        Condition.newId(context.applicationContext).appendPath(kind).build()

    // ----- settings intents --------------------------------------------------

    fun accessIntent(): Intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)

    fun ruleSettingsIntent(context: Context, kind: String): Intent {
        // The per-rule settings screen is used only on API 35+ with a stored id; otherwise the
        // general priority-mode screen opens.
        if (Build.VERSION.SDK_INT >= 35) {
            val id = try {
                // A failing store read falls back to the general screen instead of throwing.
                Kv.get(context.applicationContext, key(kind))
            } catch (_: RuntimeException) {
                null
            }
            if (id != null) {
                return Intent("android.settings.AUTOMATIC_ZEN_RULE_SETTINGS")
                    .putExtra("android.provider.extra.AUTOMATIC_ZEN_RULE_ID", id)
            }
        }
        return Intent("android.settings.ZEN_MODE_PRIORITY_SETTINGS")
    }

    private const val TAG = "NoScrollZen"
}
