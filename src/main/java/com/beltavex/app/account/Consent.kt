package com.beltavex.app.account

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.beltavex.app.TrackedApps
import com.beltavex.app.config.ActiveConfig
import com.beltavex.app.core.ApiJson
import com.beltavex.app.core.DenyList
import com.beltavex.app.core.JsonOut
import com.beltavex.app.core.Route
import com.beltavex.app.core.SyncAction
import com.beltavex.app.core.SyncBatcher
import com.beltavex.app.data.Db
import com.beltavex.app.data.Kv
import com.beltavex.app.data.UsageRepo
import com.beltavex.app.jobs.Jobs

/**
 * Data-sharing consent: the user's on/off choice, its scope, the tracked apps the user was shown,
 * the locally declined apps, and posting that state to the server.
 */
object Consent {

    const val CONSENT_PATH = "/api/noscroll/consent"

    /** UsageRepo row flag: the user excluded this app. */
    private const val FLAG_EXCLUDED = 1

    /** UsageRepo row flag: the category was set by the user. */
    private const val FLAG_USER_CATEGORY = 8

    /** Upper bound for the acknowledged set and for the apps shown in the consent sheet. */
    private const val MAX_BOXES = 300

    data class State(
        val on: Boolean, val posted: Boolean, val version: Int, val scope: String,
        val ackTracked: Set<String>,
    ) {
        companion object { val OFF = State(false, false, 0, "tracked", emptySet()) }
    }

    fun state(context: Context): State {
        // With no account snapshot, consent reads as off with the default scope.
        val c = Account.snapshot(context.applicationContext)?.consent ?: return State.OFF
        return State(c.on, c.posted, c.version, c.scope, c.ackTracked)
    }

    /** The server turned consent off and it is still off locally: show the disclosure. */
    fun serverOffNotice(context: Context): Boolean =
        Account.snapshot(context.applicationContext)?.consent?.let { it.serverOff && !it.on } ?: false

    /** Tracked apps the user has not been told will be uploaded (drives the new-app prompt). */
    fun pendingNewTracked(context: Context): List<String> {
        val app = context.applicationContext
        val c = Account.snapshot(app)?.consent ?: return emptyList()
        // The new-app prompt applies only to the "tracked" scope.
        if (!c.on || c.scope != "tracked") return emptyList()
        val cfg = ActiveConfig.current(app)
        val unseen = cfg.trackedApps.filter { it !in c.ackTracked && usable(app, it, cfg.ignoreApps) }
        if (unseen.isEmpty()) return emptyList()
        // Hide packages the user already declined and packages that are not installed on this device.
        val hidden = declined(app)
        val pm = app.packageManager
        // distinct removes repeated entries in the configured tracked list.
        return unseen.filter { it !in hidden && installedInfo(pm, it) != null }.distinct()
    }

    /** Label for [pkg] using the same resolution the lists use. */
    fun label(context: Context, pkg: String): String {
        val pm = context.applicationContext.packageManager
        return labelOf(pm, pkg, installedInfo(pm, pkg), null)
    }

    /**
     * What the consent sheet shows:
     *  - [tracked]   tracked, usable apps the user has not excluded: always listed (up to [MAX_BOXES])
     *    regardless of their category.
     *  - [suggested] other apps (installed or known to UsageRepo) whose category is social or video,
     *    not tracked and not excluded. Sorted by label and limited to the budget left after [tracked].
     *
     * Labels: installed label, else the stored UsageRepo label, else the built-in names, else package.
     */
    fun lists(context: Context): Lists {
        val app = context.applicationContext
        val cfg = ActiveConfig.current(app)
        val pm = app.packageManager
        val known = try {
            // If the database fails, known is empty and tracked apps are then listed only when
            // installed.
            Db.get(app).read { UsageRepo.apps(it) }.associateBy { a -> a.pkg }
        } catch (e: Exception) {
            emptyMap<String, UsageRepo.AppInfo>()
        }
        val installed = installedApps(pm).associateBy { it.packageName }

        // 1. Tracked + usable: always listed, never category-filtered.
        val tracked = ArrayList<App>()
        val trackedSet = HashSet<String>()
        for (pkg in cfg.trackedApps) {
            // The cap is checked before filtering, so at most MAX_BOXES tracked apps are returned.
            if (tracked.size >= MAX_BOXES) break
            if (!usable(app, pkg, cfg.ignoreApps) || pkg in trackedSet) continue
            val row = known[pkg]
            if (row != null && (row.flags and FLAG_EXCLUDED) != 0) continue   // user exclusion wins
            val info = installed[pkg] ?: installedInfo(pm, pkg)
            // A UsageRepo row counts as proof, so uninstalled apps with stored usage are still
            // listed.
            if (info == null && row == null) continue   // no proof it exists on this device
            tracked.add(App(pkg, labelOf(pm, pkg, info, row))); trackedSet.add(pkg)
        }

        // 2. Suggested picker: social/video by category, not tracked, not excluded.
        val suggested = ArrayList<App>()
        val seen = HashSet<String>()
        fun consider(pkg: String, info: ApplicationInfo?, row: UsageRepo.AppInfo?) {
            // seen.add is last, so tracked packages never enter seen. A package already handled in
            // the installed pass, even if rejected, is not reconsidered from the UsageRepo pass.
            if (pkg in trackedSet || cfg.trackedApps.contains(pkg) || !seen.add(pkg)) return
            if (!usable(app, pkg, cfg.ignoreApps)) return
            if (row != null && (row.flags and FLAG_EXCLUDED) != 0) return
            if (categoryOf(pkg, info, row, cfg) !in SUGGESTED_CATEGORIES) return
            suggested.add(App(pkg, labelOf(pm, pkg, info, row)))
        }
        for (info in installed.values) consider(info.packageName, info, known[info.packageName])
        // Apps known to UsageRepo are considered even when the package manager did not list them.
        for (row in known.values) consider(row.pkg, installed[row.pkg], row)
        suggested.sortWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.label })
        // With 290 tracked apps, at most 10 suggested apps are returned. With 300 or more tracked,
        // none are returned.
        val budget = (MAX_BOXES - tracked.size).coerceAtLeast(0)
        return Lists(tracked, if (suggested.size > budget) suggested.subList(0, budget).toList() else suggested)
    }
    data class App(val pkg: String, val label: String)
    data class Lists(val tracked: List<App>, val suggested: List<App>)

    /**
     * Give consent for [scope] (one of [SyncBatcher.SCOPES]; anything else is ignored). [ackTracked]
     * is the apps the user saw (valid packages only, capped at [MAX_BOXES]) - [pendingNewTracked]
     * tells the UI what is new. [declined] are the apps the user turned off in the consent sheet;
     * they are added to the local `consent_declined` skip set.
     *
     * The consent record is updated first; the declined set, the post and sync scheduling then run
     * on the io executor.
     */
    fun turnOn(
        context: Context,
        scope: String,
        ackTracked: Set<String>,
        declined: Collection<String> = emptyList(),
    ) {
        val app = context.applicationContext
        /**
         * An unknown scope returns without touching the record.
         */
        if (scope !in SyncBatcher.SCOPES) return
        /**
         * Invalid packages are dropped before the cap is checked, so they do not use up the
         * MAX_BOXES budget. Insertion order is kept.
         */
        val acked = LinkedHashSet<String>()
                .apply { ackTracked.forEach { if (isPackage(it) && size < MAX_BOXES) add(it) } }

        var actionChanged = false
        /**
         * actionChanged is set inside the update lambda. A null result, meaning no record was
         * written, returns before any declined set or post work is queued.
         */
        Account.updateConsent(app) { c ->
            // Same consent (version 1, scope and acknowledged set) already on: only clear serverOff.
            if (c.on && c.version == 1 && c.scope == scope && c.ackTracked == acked) c.copy(serverOff = false)
            else {
                // A fresh ON after a pending delete-synced OFF keeps that OFF and its delete request pending.
                actionChanged = true
                // A still-pending delete-synced off survives a fresh on, so postWith sends that
                // off and its deletion before the new on-state.
                val inherited = c.offPending && c.deleteSynced
                c.copy(
                    on = true, posted = false, version = 1, scope = scope,
                    ackTracked = acked, rev = c.rev + 1, deleteSynced = inherited,
                    offPending = inherited, serverOff = false,
                )
            }
        } ?: return
        Account.changed(app)

        /**
         * An app that is both acknowledged and declined is treated as acknowledged.
         */
        val toDecline = declined.filter { isPackage(it) && it !in acked }
        Account.io.execute {
            try {
                // Any failure is swallowed, but the sync check below still runs, so a failed post
                // gets retried by the job.
                if (toDecline.isNotEmpty()) addDeclined(app, toDecline)
                postIfPending(app)
            } catch (e: Exception) {
            }
            // Schedule a sync when the record changed or a post is still pending.
            if (actionChanged || hasPending(app)) Jobs.syncSoon(app)
        }
    }

    /**
     * Turn consent off; [deleteSynced] also asks the server to delete the synced data. The off is
     * recorded as pending and posted on the io executor; if that post does not succeed and the off
     * is still pending, a sync is scheduled.
     */
    fun turnOff(context: Context, deleteSynced: Boolean) {
        val app = context.applicationContext
        Account.updateConsent(app) { cur -> offRecord(cur, deleteSynced) } ?: return
        Account.changed(app)
        Account.io.execute {
            // A thrown post is treated as BACKOFF, so the pending check below still runs.
            val out = try { postIfPending(app) } catch (e: Exception) { SyncAction.BACKOFF }
            if (out != SyncAction.OK) {
                // The state is re-read because a concurrent post may already have cleared the
                // pending off.
                if (Account.snapshot(app)?.consent?.offPending == true) Jobs.syncSoon(app)
            }
        }
    }

    /**
     * The turn-off record: off, unposted, `rev` bumped, off pending and serverOff cleared. An earlier
     * pending delete-synced request is kept even if this off does not ask for deletion.
     */
    internal fun offRecord(c: Account.ConsentRecord, deleteSynced: Boolean): Account.ConsentRecord =
        c.copy(
            on = false, posted = false, rev = c.rev + 1,
            offPending = true,
            deleteSynced = deleteSynced || (c.offPending && c.deleteSynced),
            serverOff = false,
        )

    /**
     * Add a newly opted-in app to the acknowledged set while consent is on (capped at [MAX_BOXES]).
     * This bumps `rev` and marks the state unposted; an unposted on-state is then posted and a sync
     * is scheduled.
     */
    fun include(context: Context, pkg: String) {
        val app = context.applicationContext
        if (!isPackage(pkg)) return
        Account.io.execute {
            try {
                val c = Account.updateConsent(app) { cur ->
                    if (cur.on && pkg !in cur.ackTracked && cur.ackTracked.size < MAX_BOXES)
                        cur.copy(posted = false, ackTracked = cur.ackTracked + pkg, rev = cur.rev + 1) else cur
                }
                Account.changed(app)
                // This also posts when the update changed nothing but the on-state was already
                // unposted. A failed post is left to the sync, which posts pending consent first.
                if (c != null && c.on && !c.posted) {
                    try { postIfPending(app) } catch (_: Exception) {}
                    Jobs.syncSoon(app)
                }
            } catch (e: Exception) {
            }
        }
    }

    /** Record a user opt-out of a newly detected app: it goes into the local declined set. */
    fun decline(context: Context, pkg: String) {
        val app = context.applicationContext
        if (!isPackage(pkg)) return
        // This runs on the bg executor, not io. Listeners are notified even if the write failed.
        Account.bg.execute {
            try {
                addDeclined(app, listOf(pkg))
            } catch (e: Exception) {
            }
            Account.changed(app)
        }
    }

    /** The user acknowledged the server-forced-off disclosure; they must explicitly re-enable. */
    fun dismissServerOff(context: Context) {
        val app = context.applicationContext
        val c = Account.snapshot(app)?.consent ?: return
        // When the disclosure is not showing, nothing is written and listeners are not notified.
        if (!c.serverOff) return
        Account.updateConsent(app) { it.copy(serverOff = false) }
        Account.changed(app)
    }

    // ---------- posting ----------

    /** Post any pending consent change for the current session; OK when there is no session. */
    fun postIfPending(context: Context): SyncAction {
        val app = context.applicationContext
        // The session is read inside the lock, so a queued post always uses the session current
        // when it runs.
        synchronized(postLock) {
            // No session means nothing can be posted. OK keeps callers from scheduling a sync.
            val session = Account.session(app) ?: return SyncAction.OK
            return postWith(session, object : PostSteps {
                override fun postConsent(gen: Long, body: ByteArray): Api.Reply = Api.call(
                    app,
                    Route.CONSENT,
                    "POST",
                    CONSENT_PATH,
                    body,
                    generation = gen,
                )
                override fun deleteBackup(gen: Long): Api.Reply = Account.deleteDeviceBackup(app, gen)
                override fun update(gen: Long, f: (Account.ConsentRecord) -> Account.ConsentRecord) =
                    Account.updateConsent(app, generation = gen, f)?.also { Account.changed(app) }
                override fun tokenInvalid(gen: Long) = Account.onTokenInvalid(app, gen)
                override fun disabled(gen: Long) = Account.markDisabled(app, gen)
            })
        }
    }

    // ---------- internals ----------

    /**
     * Accepted-off cleanup: clears the pending off unless a requested deletion was not confirmed
     * ([deleted] false while `deleteSynced` is set), in which case the off stays pending.
     */
    internal fun afterOffAccepted(cur: Account.ConsentRecord, deleted: Boolean): Account.ConsentRecord {
        // With deletion requested but not confirmed, the record is returned unchanged, so
        // offPending stays true and hasPending keeps scheduling retries.
        if (!cur.offPending || (!deleted && cur.deleteSynced)) return cur
        return cur.copy(offPending = false, deleteSynced = false)
    }

    /** True while an off is pending or an on-state has not been posted. */
    fun hasPending(context: Context): Boolean {
        val c = Account.snapshot(context.applicationContext)?.consent ?: return false
        return c.offPending || (c.on && !c.posted)
    }

    /** Server turned consent off while this device believed it was on; show disclosure on activation. */
    fun serverTurnedOff(context: Context, gen: Long) {
        val app = context.applicationContext
        Account.updateConsent(app, generation = gen) { cur ->
            // Already off with the disclosure set: nothing to change.
            if (!cur.on && cur.serverOff) cur
            else cur.copy(on = false, posted = false, rev = cur.rev + 1, serverOff = true)
        } ?: return
        Account.changed(app)
    }

    /** Force the current on-state to be posted again by clearing `posted` while keeping `on`. */
    fun markUnposted(context: Context, gen: Long) {
        val app = context.applicationContext
        Account.updateConsent(app, generation = gen) { cur ->
            if (cur.on && cur.posted) cur.copy(posted = false)
            else cur
        } ?: return
        Account.changed(app)
    }

    /** Maps a reply to an action; SIGN_OUT/ACCOUNT_DISABLED are dispatched back through [steps]. */
    private fun actOn(gen: Long, r: Api.Reply, steps: PostSteps): SyncAction {
        val out = if (r.action == SyncAction.OK) {
            // A transport-level OK still becomes BACKOFF unless the JSON body carries "ok": true.
            val ok = ApiJson.parse(r.body)?.bool("ok") == true
            if (ok) SyncAction.OK else SyncAction.BACKOFF
        } else r.action
        when (out) {
            SyncAction.SIGN_OUT -> steps.tokenInvalid(gen)
            SyncAction.ACCOUNT_DISABLED -> steps.disabled(gen)
            else -> Unit
        }
        return out
    }

    /** The network and record operations [postWith] uses. */
    interface PostSteps {
        fun postConsent(gen: Long, body: ByteArray): Api.Reply
        fun deleteBackup(gen: Long): Api.Reply
        /** Generation-bound record update; returns the updated record, or null if the gen changed. */
        fun update(gen: Long, f: (Account.ConsentRecord) -> Account.ConsentRecord): Account.ConsentRecord?
        fun tokenInvalid(gen: Long)
        fun disabled(gen: Long)
    }

    /** Serializes [postIfPending]. */
    private val postLock = Object()

    /**
     * Posts the session's pending consent change: first a pending off (deleting the backup when the
     * account is disabled and deletion was asked for), then an unposted on-state.
     */
    internal fun postWith(session: Account.Session, steps: PostSteps): SyncAction {
        val gen = session.gen
        var c = session.snapshot.consent

        if (c.offPending) {
            val deleteSynced = c.deleteSynced
            var off: SyncAction
            if (deleteSynced && session.snapshot.disabled) {
                // A disabled account cannot take the off POST; go straight to deleting the backup.
                off = SyncAction.ACCOUNT_DISABLED
            } else {
                val body = SyncBatcher.consentOffBody(deleteSynced)
                    .toByteArray(Charsets.UTF_8)
                off = actOn(gen, steps.postConsent(gen, body), steps)
            }
            // This runs both when the disabled account skipped the POST and when the server
            // answers the POST with ACCOUNT_DISABLED. A successful backup deletion then counts as
            // the off being accepted.
            if (deleteSynced && off == SyncAction.ACCOUNT_DISABLED) off = actOn(gen, steps.deleteBackup(gen), steps)
            if (off != SyncAction.OK) return off
            // A null update means the session generation changed, so the off is left pending for
            // that newer session and this post reports OK. The captured deleteSynced is passed in,
            // so a deletion requested after the POST began is not cleared.
            c = steps.update(gen) { cur -> afterOffAccepted(cur, deleteSynced) } ?: return SyncAction.OK
        }

        if (c.on && !c.posted) {
            // The rev is captured before the body is built. The post-reply update below only sets
            // posted when rev is unchanged, so an edit made during the request is posted again
            // later.
            val rev = c.rev
            val body = SyncBatcher.consentOnBody(c.scope, c.ackTracked).toByteArray(Charsets.UTF_8)
            val on = actOn(gen, steps.postConsent(gen, body), steps)
            if (on != SyncAction.OK) return on
            // Only mark posted if nothing changed the record since the body was built.
            steps.update(gen) { cur ->
                if (cur.on && cur.rev == rev) cur.copy(posted = true) else cur
            } ?: return SyncAction.OK
        }
        return SyncAction.OK
    }

    // ---------- declined-apps store (local-only skip set) ----------

    private fun declined(app: Context): Set<String> = try {
        parseDeclined(Kv.get(app, "consent_declined"))
    } catch (e: Exception) {
        emptySet()
    }

    /** Only the most recent declined packages are kept. */
    private const val MAX_DECLINED = 500

    private fun parseDeclined(text: String?): Set<String> {
        // Unparsable stored text yields an empty set, and invalid entries are skipped.
        val arr = ApiJson.parseArray(text) ?: return emptySet()
        val out = LinkedHashSet<String>()
        for (i in 0 until arr.size) {
            val pkg = arr.str(i) ?: continue
            if (isPackage(pkg)) out.add(pkg)
        }
        return out
    }

    private fun addDeclined(app: Context, pkgs: Collection<String>) {
        Db.get(app).write { d ->
            val set = LinkedHashSet(parseDeclined(Kv.get(d, "consent_declined")))
            var changed = false
            for (p in pkgs) if (isPackage(p) && set.add(p)) changed = true
            if (changed) {
                val out = JsonOut().beginArray()
                // The set keeps insertion order and existing entries do not move, so the oldest
                // are dropped first. With 500 stored and 3 new, the first 3 stored are removed.
                set.toList().takeLast(MAX_DECLINED).forEach { out.value(it) }
                Kv.put(d, "consent_declined", out.endArray().toJson())
            }
        }
    }

    /** A usable tracked app: a valid package, not this app, not ignored, not on the deny-list. */
    private fun usable(app: Context, pkg: String, ignore: Set<String>): Boolean =
        isPackage(pkg) && pkg != app.packageName && pkg !in ignore && pkg !in DenyList.packages

    private val SUGGESTED_CATEGORIES = setOf("social", "video")

    /**
     * At least two dot-separated segments are needed, each starting with a letter. "com.example"
     * matches, while "example" and "com.1x" do not.
     */
    private val PACKAGE = Regex("^[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z][a-zA-Z0-9_]*)+$")

    private fun isPackage(s: String): Boolean = s.length <= 150 && PACKAGE.matches(s)

    // -- label + category resolution --

    /** User-set category > config > stored row (unless "other") > OS category > stored row. */
    private fun categoryOf(
        pkg: String, info: ApplicationInfo?, row: UsageRepo.AppInfo?, cfg: ActiveConfig.Snapshot,
    ): String? {
        if (row != null && (row.flags and FLAG_USER_CATEGORY) != 0) return row.cat
        cfg.categoryFor(pkg)?.let { return it }
        // A stored "other" falls through so the OS category can still classify the app. It is only
        // returned at the end as a fallback.
        if (row != null && row.cat != "other") return row.cat
        return when (info?.category) {
            ApplicationInfo.CATEGORY_SOCIAL -> "social"
            ApplicationInfo.CATEGORY_VIDEO  -> "video"
            else -> row?.cat
        }
    }

    private fun labelOf(
        pm: PackageManager, pkg: String, info: ApplicationInfo?, row: UsageRepo.AppInfo?,
    ): String {
        if (info != null) {
            // A label equal to the package name counts as missing, so the stored label or built-in
            // name is tried next.
            val s = try { pm.getApplicationLabel(info).toString().trim() } catch (e: RuntimeException) { "" }
            if (s.isNotEmpty() && s != pkg) return s
        }
        row?.label?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        return TrackedApps.names[pkg] ?: pkg
    }

    private fun installedInfo(pm: PackageManager, pkg: String): ApplicationInfo? = try {
        pm.getApplicationInfo(pkg, 0)
    } catch (e: PackageManager.NameNotFoundException) {
        null
    } catch (e: RuntimeException) {
        null
    }

    /** Empty when the package manager fails. */
    private fun installedApps(pm: PackageManager): List<ApplicationInfo> = try {
        pm.getInstalledApplications(0)
    } catch (e: RuntimeException) {
        emptyList()
    }
}
