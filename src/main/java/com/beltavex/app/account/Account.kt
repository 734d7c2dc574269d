package com.beltavex.app.account

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.AtomicFile
import com.beltavex.app.config.ActiveConfig
import com.beltavex.app.core.ApiJson
import com.beltavex.app.core.Backoff
import com.beltavex.app.core.BackupState
import com.beltavex.app.core.ClockAnchor
import com.beltavex.app.core.Entitlement
import com.beltavex.app.core.EntitlementParser
import com.beltavex.app.core.JsonOut
import com.beltavex.app.core.Route
import com.beltavex.app.core.StatusReply
import com.beltavex.app.core.SyncAction
import com.beltavex.app.core.SyncBatcher
import com.beltavex.app.core.SyncResult
import com.beltavex.app.core.TokenReply
import com.beltavex.app.data.Db
import com.beltavex.app.data.Kv
import com.beltavex.app.jobs.Jobs
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * The signed-in account and every decision about holding it. All account state is
 * written under one lock, through [write].
 *
 * `account.json` in no-backup storage holds no secret; the access token lives in
 * [TokenVault] and nowhere else.
 */
object Account {

    const val ACTION_STATE_CHANGED = "com.beltavex.app.STATE_CHANGED"
    const val STATUS_PATH = "/api/noscroll/status"
    const val DATA_DELETE_PATH = "/api/noscroll/data/delete"
    const val LOGOUT_PATH = "/api/noscroll/logout"

    /** How long after the entitlement expires the next status is asked for. */
    const val STATUS_AFTER_EXPIRY_MS = 60L * 60_000L

    /** A status answer older than this is refreshed when the app opens. */
    const val STATUS_EVERY_MS = 6L * 3_600_000L

    /** The longest wait for the next status after the entitlement was checked. */
    const val STATUS_OPEN_ENDED_MS = 40L * 86_400_000L

    /** Never ask for a status sooner than this from now. */
    private const val STATUS_MIN_GAP_MS = 60L * 60_000L

    /** Signed out, opening the app fetches config at most this often. */
    private const val CONFIG_FROM_APP_OPEN_MS = 24L * 60 * 60_000L

    const val DEFAULT_RETENTION_DAYS = 400

    /** Why the phone signed itself out. */
    enum class Notice(val word: String) {
        /** The account file was there but the token vault had no token. */
        VAULT("vault"),

        /** The server rejected the token. */
        SITE("site")
    }

    data class Snapshot(
        val userId: String,
        val email: String,
        val deviceId: String,
        val deviceName: String,
        val entitlement: Entitlement?,
        /** The server time behind [entitlement]. */
        val entServerTime: Long?,
        val anchor: ClockAnchor?,
        val consent: ConsentRecord,
        /** Wall clock of the last status answer; 0 = never. */
        val lastStatusMs: Long,
        val lastStatusOk: Boolean,
        val statusFails: Int,
        /** From the server when it says one, otherwise the last known value,
         *  otherwise [DEFAULT_RETENTION_DAYS]. */
        val retentionDays: Int,
        /** Other devices with backup days, from the last status. */
        val otherPhones: Int,
        /** The server disabled this device. */
        val disabled: Boolean,
        val badEntitlement: Boolean
    ) {
        /** The entitlement has an expiry that the last known server time has not
         *  reached, or there is no server time at all. */
        val unreachableSinceExpiry: Boolean
            get() {
                // No expiry, or no entitlement, is never counted as unreachable.
                val expiry = entitlement?.expiresAt ?: return false
                val anchor = anchor ?: return true
                return anchor.serverTime < expiry
            }
    }

    data class ConsentRecord(
        val on: Boolean,
        val posted: Boolean,
        val version: Int,
        val scope: String,
        /** At most 300 are read back from storage. */
        val ackTracked: Set<String>,
        val rev: Long,
        val offPending: Boolean,
        val deleteSynced: Boolean,
        /** Set when a status reply turned a posted opt-in off. */
        val serverOff: Boolean
    ) {
        companion object {
            /**
             * The starting consent: off, never posted, version 0, scope "tracked".
             */
            val NONE = ConsentRecord(false, false, 0, "tracked", emptySet(), 0L, false, false, false)
        }
    }

    /** Everything one status reply asks to store. The rotated token is not part of
     *  the account and goes to [TokenVault] separately. */
    class StatusChange(
        val rotateToken: String?,
        /** The new state; compared with the old one by equality. */
        val next: Snapshot,
        val repost: Boolean
    )

    /** The store behind [StatusChange]. */
    interface StatusStore {
        fun putToken(token: String)
        fun writeAccount(next: Snapshot)
    }

    /** A session generation with the token read under the same lock; a null token
     *  means signed out at the time of the read. */
    class HeldToken(val session: Long, val token: String?)

    /** A session generation with the snapshot read under the same lock. */
    class Session(val gen: Long, val snapshot: Snapshot)

    /** The steps of a sign-out, injected so [signOutWith] can be driven without the
     *  real stores. */
    interface SignOutSteps {
        fun deleteBackup(gen: Long): Api.Reply

        /** Invalidate the token, best effort and bounded. Runs only after the backup
         *  delete, when one was due, succeeded. */
        fun logout()

        fun tokenInvalid(gen: Long)

        /** Terminal and unconditional: ends the session on this phone. */
        fun endLocally()
    }

    /** The account snapshot, read once and cached. */
    @Volatile private var cache: Snapshot? = null
    @Volatile private var loaded = false
    private var sessionGen = 0L
    private val lock = Any()

    /** Signed in needs both the account file and a token in [TokenVault]; an
     *  account without a token is cleared. */
    fun isSignedIn(context: Context): Boolean {
        val app = context.applicationContext
        if (snapshot(app) == null) return false
        // Fast path without the lock. Only the disagreeing case, an account with no token, needs
        // the locked recheck.
        if (TokenVault.get(app) != null) return true
        // The account and the token are read without one atomic moment, so their
        // agreement is checked again under the lock every writer holds.
        synchronized(lock) {
            if (snapshot(app) == null) return false
            if (TokenVault.get(app) != null) return true
            // clearLocal bumps the session generation, so replies already in flight for this
            // account are dropped.
            clearLocal(app, Notice.VAULT)
        }
        // The follow-up work runs outside the lock, and only when this call cleared the account.
        afterSignOut(app)
        return false
    }

    fun snapshot(context: Context): Snapshot? {
        // loaded is volatile and set after cache, so a reader that sees loaded=true also sees the
        // cache value.
        if (loaded) return cache
        synchronized(lock) {
            if (!loaded) {
                // A missing, unreadable or rejected file loads as null, which means signed out.
                cache = readFile(context.applicationContext)
                loaded = true
            }
            return cache
        }
    }

    fun email(context: Context): String? = snapshot(context)?.email
    fun entitlement(context: Context): Entitlement? = snapshot(context)?.entitlement
    fun clockAnchor(context: Context): ClockAnchor? = snapshot(context)?.anchor
    /**
     * Without an account the default is reported.
     */
    fun retentionDays(context: Context): Int = snapshot(context)?.retentionDays ?: DEFAULT_RETENTION_DAYS
    fun isDisabled(context: Context): Boolean = snapshot(context)?.disabled ?: false

    /** The device boot count, or -1 when it cannot be read. */
    fun bootCount(context: Context): Int =
        try {
            // Any failure reading the setting is reported as -1.
            Settings.Global.getInt(context.applicationContext.contentResolver, "boot_count", -1)
        } catch (e: RuntimeException) {
            -1
        }

    @Volatile private var noticeCache: Notice? = null
    @Volatile private var noticeLoaded = false
    fun notice(context: Context): Notice? {
        if (noticeLoaded) return noticeCache
        synchronized(lock) {
            if (!noticeLoaded) {
                noticeCache = readNotice(context.applicationContext); noticeLoaded = true
            }
            return noticeCache
        }
    }

    /**
     * The notice is cleared under the lock; listeners are told after it is released.
     */
    fun clearNotice(context: Context) = synchronized(lock) {
        setNotice(context.applicationContext, null)
    }.also { changed(context) }

    internal fun heldToken(context: Context): HeldToken {
        val app = context.applicationContext
        synchronized(lock) {
            // The generation and token are read together, so a caller can tag its request with the
            // session the token belongs to.
            return HeldToken(sessionGen, TokenVault.get(app))
        }
    }

    internal fun session(context: Context): Session? {
        val app = context.applicationContext
        synchronized(lock) {
            val s = snapshot(app) ?: return null
            return Session(sessionGen, s)
        }
    }

    // ── change stream ────────────────────────────────────────────────────────

    /** Called on the main thread after every change. */
    private val listeners = CopyOnWriteArraySet<() -> Unit>()
    private val main: Handler by lazy { Handler(Looper.getMainLooper()) }

    fun addListener(listener: () -> Unit) { listeners.add(listener) }
    fun removeListener(listener: () -> Unit) { listeners.remove(listener) }

    /** Notifies the listeners on the main thread and sends [ACTION_STATE_CHANGED]
     *  to this package. */
    internal fun changed(context: Context) {
        val app = context.applicationContext
        // Listeners run on the main thread. The copy-on-write set lets a listener remove itself
        // while the loop runs.
        main.post { for (l in listeners) l() }
        try {
            // The broadcast is limited to this package. A failure to send is ignored, since
            // listeners have already been posted.
            app.sendBroadcast(
                Intent(ACTION_STATE_CHANGED).setPackage(app.packageName)
            )
        } catch (_: RuntimeException) {
        }
    }

    // ── status ───────────────────────────────────────────────────────────────

    /** A screen came back into view. Runs on the io executor. */
    fun onAppOpen(context: Context) {
        val app = context.applicationContext
        io.execute {
            try {
                val now = System.currentTimeMillis()
                if (isSignedIn(app)) {
                    // Ask only when the last status answer is older than
                    // [STATUS_EVERY_MS], or lies implausibly far in the future.
                    val checked = snapshot(app)?.lastStatusMs ?: 0L
                    // lastStatusMs of 0 (never) always refreshes. A value more than a day ahead of
                    // the wall clock also refreshes, so a clock moved backwards cannot suppress
                    // status indefinitely.
                    if (now - checked > STATUS_EVERY_MS || checked > now + CONFIG_FROM_APP_OPEN_MS)
                        refreshStatus(app)
                } else {
                    // Signed out: fetch config at most once a day, counted from the
                    // last time it was asked for.
                    val tried = Kv.getLong(app, "config_check_ms") ?: 0L
                    // tried > now handles a clock moved backwards. The time is stored before the
                    // fetch, so a failing fetch still waits a full day before the next try.
                    if (now - tried >= CONFIG_FROM_APP_OPEN_MS || tried > now) {
                        Kv.put(app, "config_check_ms", now)
                        Jobs.fetchConfig(app)
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    /** Refreshes status on the io executor. [onDone], if any, runs afterwards on
     *  the main thread. */
    fun refreshAsync(context: Context, onDone: (() -> Unit)? = null) {
        val app = context.applicationContext
        io.execute {
            try {
                refreshStatus(app)
            } catch (_: Exception) {
            }
            // onDone runs even when the refresh threw.
            if (onDone != null) main.post { onDone() }
        }
    }

    /** One synchronous status refresh. Signed out, the status job is cancelled
     *  instead. */
    fun refreshStatus(context: Context) {
        val app = context.applicationContext
        synchronized(statusLock) {
            // Signed out, this cancels the STATUS job and returns without calling the server.
            if (!isSignedIn(app)) { Jobs.cancel(app, Jobs.STATUS); return }
            val r = Api.call(app, Route.STATUS, "GET", STATUS_PATH)
            // Both clocks are read as soon as the reply returns, before parsing, so the anchor
            // reflects arrival time.
            val elapsed = SystemClock.elapsedRealtime()
            val wall = System.currentTimeMillis()
            // A reply with no session generation is dropped without counting as a failed attempt
            // or rescheduling.
            val sent = r.session ?: return
            when (r.action) {
                SyncAction.OK -> {
                    val reply = ApiJson.parseStatusReply(r.body)
                    if (reply == null) statusFailed(app, sent, wall)
                    else applyStatus(app, sent, reply, elapsed, bootCount(app), wall)
                }
                SyncAction.SIGN_OUT -> onTokenInvalid(app, sent)
                SyncAction.ACCOUNT_DISABLED -> statusDisabled(app, sent, wall)
                // Every other outcome counts as a failed attempt.
                else -> statusFailed(app, sent, wall)
            }
            Unit
        }
    }

    private fun applyStatus(
        app: Context, sent: Long, r: StatusReply, elapsed: Long, boot: Int, wall: Long
    ) {
        // The rotated token and the account write go through one store.
        val store = object : StatusStore {
            override fun putToken(token: String) {
                TokenVault.put(app, token)
            }

            override fun writeAccount(next: Snapshot) {
                write(app, next) // caller holds lock
            }
        }
        // Only the compare-and-store runs under the lock. Syncs, config fetches, scheduling and
        // notification run after it is released.
        val change = synchronized(lock) {
            storeStatus(snapshot(app), sessionGen, sent, r, elapsed, boot, wall, store) ?: return
        }
        if (change.repost) Jobs.syncSoon(app)
        afterReply(app, r.configVersion)
        scheduleStatusJob(app, change.next, wall)
        changed(app)
    }

    /** Computes the change for one status reply and stores it: the rotated token,
     *  if any, and the account when it changed. */
    internal fun storeStatus(
        cur: Snapshot?, live: Long, sent: Long, r: StatusReply, elapsed: Long, boot: Int,
        wall: Long, store: StatusStore
    ): StatusChange? {
        val change = statusChange(cur, live, sent, r, elapsed, boot, wall) ?: return null
        // The rotated token is stored before the account. Both happen under the lock that
        // storeStatus is called with.
        change.rotateToken?.let(store::putToken)
        if (change.next != cur) store.writeAccount(change.next)
        return change
    }

    /** Null when there is no account or the reply belongs to another session. */
    internal fun statusChange(
        cur: Snapshot?, live: Long, sent: Long, r: StatusReply, elapsed: Long, boot: Int,
        wall: Long
    ): StatusChange? {
        // A reply whose session differs from the live one was sent before a sign-out or a new
        // sign-in. Applying it would write one account's state into another.
        if (cur == null || sent != live) return null
        var consent = cur.consent
        val repost = when (val b = r.backup) {
            // Off revokes a posted opt-in and settles a pending opt-out.
            BackupState.Off -> {
                // The server no longer holds the opt-in this phone posted, so it is turned off
                // here. rev moves so other work can tell the record changed, and serverOff tells
                // why.
                if (consent.on && consent.posted) {
                    consent = consent.copy(
                        on = false, posted = false,
                        rev = consent.rev + 1, offPending = false, serverOff = true
                    )
                    false
                } else {
                    // A pending opt-out with no synced delete is settled by the server already
                    // reporting Off. A pending opt-out that did sync a delete is left for
                    // owesBackupDelete.
                    if (!consent.on && consent.offPending && !consent.deleteSynced)
                        consent = consent.copy(offPending = false)
                    false
                }
            }
            is BackupState.On -> {
                // A posted consent the server now contradicts is posted again.
                if (consent.on && consent.posted &&
                    (b.version != consent.version || b.scope != consent.scope)
                ) {
                    // posted drops to false, and repost=true makes applyStatus call Jobs.syncSoon
                    // to post the local version and scope again.
                    consent = consent.copy(posted = false, rev = consent.rev + 1)
                    true
                } else false
            }
            BackupState.Unknown -> false
        }
        val next = cur.copy(
            userId = r.userId,
            email = r.email,
            deviceId = r.deviceId,
            deviceName = r.deviceName,
            entitlement = EntitlementParser.update(cur.entitlement, r.entitlement),
            // Only a reply that carried an entitlement moves its server time.
            entServerTime = if (r.entitlement != null) r.serverTime else cur.entServerTime,
            anchor = ClockAnchor(r.serverTime, elapsed, boot),
            consent = consent,
            lastStatusMs = wall,
            lastStatusOk = true,
            statusFails = 0,
            retentionDays = r.retentionDays ?: cur.retentionDays,
            otherPhones = r.otherDevices.count { it.days > 0 },
            disabled = false,
            badEntitlement = r.badEntitlement
        )
        return StatusChange(r.rotateToken, next, repost)
    }

    private fun statusFailed(app: Context, sent: Long, wall: Long) {
        val cur = update(app, sent) {
            // Capped at 1000, matching the range decode accepts, so the count cannot overflow.
            it.copy(lastStatusOk = false, statusFails = (it.statusFails + 1).coerceAtMost(1000))
        } ?: return
        scheduleStatusJob(app, cur, wall)
        changed(app)
    }

    /** The server disabled this device. Not a sign-out: the token and consent
     *  survive. */
    private fun statusDisabled(app: Context, sent: Long, wall: Long) {
        val cur = update(app, sent) {
            // A disabled answer is still a successful status. Failures reset to 0, so the next
            // status follows nextStatusAt, not backoff.
            it.copy(lastStatusMs = wall, lastStatusOk = true, statusFails = 0, disabled = true)
        } ?: return
        scheduleStatusJob(app, cur, wall)
        changed(app)
    }

    /** Without failures the next status follows [nextStatusAt]; after failures it
     *  backs off. */
    private fun scheduleStatusJob(app: Context, s: Snapshot, wall: Long) {
        val next =
            if (s.statusFails == 0) nextStatusAt(s.entitlement, wall)
            else wall + Backoff.delayMs(s.statusFails, Random.Default.nextDouble())
        Jobs.refreshStatusAt(app, next)
    }

    /** The earlier of [STATUS_OPEN_ENDED_MS] after the entitlement was checked and
     *  [STATUS_AFTER_EXPIRY_MS] after it expires, but never sooner than
     *  [STATUS_MIN_GAP_MS] from now. */
    internal fun nextStatusAt(ent: Entitlement?, wall: Long): Long {
        val at = (ent?.checkedAt ?: wall) + STATUS_OPEN_ENDED_MS
        val expiry = ent?.expiresAt
        val qualifying =
            if (ent != null && expiry != null) expiry + STATUS_AFTER_EXPIRY_MS else null
        var next = at
        // An expiry-based time already in the past is ignored. Example: checked now and expiring
        // in 2 h gives now+3 h rather than now+40 d. Expired a day ago gives checkedAt+40 d.
        if (qualifying != null && qualifying > wall) next = minOf(qualifying, at)
        // The one-hour floor also catches a checkedAt over 40 days old, whose open-ended time has
        // already passed.
        return maxOf(next, wall + STATUS_MIN_GAP_MS)
    }

    /** Fetches config when a reply names a version other than the active one. */
    private fun afterReply(app: Context, configVersion: Int?) {
        if (configVersion != null && configVersion != ActiveConfig.current(app).version)
            Jobs.fetchConfig(app)
    }

    /** Applies a sync reply only while the account is still session [gen].
     *  [receivedElapsed] is the elapsedRealtime the reply arrived at. */
    fun applySyncReply(
        context: Context, result: SyncResult, gen: Long,
        receivedElapsed: Long = SystemClock.elapsedRealtime()
    ) {
        val app = context.applicationContext
        val wall = System.currentTimeMillis()
        val boot = bootCount(app)
        var entChanged = false
        val cur = update(app, gen) { s ->
            val e = EntitlementParser.update(s.entitlement, result.entitlement)
            // The lambda runs synchronously inside update, so entChanged is set before update
            // returns. It stays false when update drops the reply before calling the lambda.
            entChanged = e != s.entitlement
            s.copy(
                entitlement = e,
                entServerTime = if (result.entitlement != null) result.serverTime else s.entServerTime,
                anchor = result.serverTime
                    ?.let { ClockAnchor(it, receivedElapsed, boot) } ?: s.anchor,
                retentionDays = result.retentionDays ?: s.retentionDays,
                disabled = false,
                badEntitlement = result.badEntitlement
            )
        } ?: return // a different account, or none: drop, do not apply
        afterReply(app, result.configVersion)
        // A changed entitlement changes when the next status is due.
        if (entChanged) scheduleStatusJob(app, cur, wall)
        changed(app)
    }

    /** Marks this device disabled without signing out. */
    fun markDisabled(context: Context, gen: Long) {
        update(context, gen) { it.copy(disabled = true) } ?: return
        changed(context)
    }

    /** The server rejected the token: sign out locally while still session [gen]. */
    fun onTokenInvalid(context: Context, gen: Long) {
        val app = context.applicationContext
        synchronized(lock) {
            if (snapshot(app) == null || gen != sessionGen) return
            clearLocal(app, Notice.SITE)
        }
        afterSignOut(app)
    }

    // ── sign-in ──────────────────────────────────────────────────────────────

    /** Stores a fresh sign-in as a new session. False when the account could not
     *  be written; no account is left behind then. */
    internal fun saveSignIn(context: Context, r: TokenReply, receivedElapsed: Long, boot: Int, wall: Long): Boolean {
        val app = context.applicationContext
        val snap = Snapshot(
            userId = r.userId,
            email = r.email,
            deviceId = r.deviceId,
            deviceName = r.deviceName,
            entitlement = r.entitlement,
            entServerTime = if (r.entitlement != null) r.serverTime else null,
            anchor = ClockAnchor(r.serverTime, receivedElapsed, boot),
            consent = ConsentRecord.NONE,
            lastStatusMs = wall, // the token call just returned a full state
            lastStatusOk = true,
            statusFails = 0,
            retentionDays = r.retentionDays ?: DEFAULT_RETENTION_DAYS,
            otherPhones = r.otherDevices.count { it.days > 0 },
            disabled = false,
            badEntitlement = r.badEntitlement
        )
        synchronized(lock) {
            // A new session: work bound to an earlier generation no longer applies.
            sessionGen++
            if (!write(app, snap)) {
                file(app).delete()
                // cache=null with loaded=true makes snapshot report signed out without rereading
                // disk.
                cache = null; loaded = true
                return false
            }
            // A successful sign-in removes any notice left by the last sign-out.
            setNotice(app, null)
        }
        return true
    }

    internal fun afterSignIn(context: Context, configVersion: Int?) {
        val app = context.applicationContext
        val s = snapshot(app) ?: return
        afterReply(app, configVersion)
        scheduleStatusJob(app, s, System.currentTimeMillis())
    }

    // ── sign-out ─────────────────────────────────────────────────────────────

    /** Signs out, deleting this device's backup first when asked or owed. False
     *  when that delete did not succeed; nothing local is touched then. */
    fun signOut(context: Context, deleteBackup: Boolean): Boolean {
        val app = context.applicationContext
        return signOutWith(session(app), deleteBackup, object : SignOutSteps {
            override fun deleteBackup(gen: Long): Api.Reply = deleteDeviceBackup(app, gen)

            override fun logout() {
                logoutBestEffort(app, TokenVault.get(app))
            }

            override fun tokenInvalid(gen: Long) {
                onTokenInvalid(app, gen)
            }

            override fun endLocally() {
                signOutLocal(app, null)
            }
        })
    }

    /** Whether a backup delete is still owed for [consent]. */
    fun owesBackupDelete(consent: ConsentRecord?): Boolean =
        consent != null && consent.offPending && consent.deleteSynced

    /** Asks the server to delete this device's backup. */
    internal fun deleteDeviceBackup(context: Context, gen: Long): Api.Reply = Api.call(
        context.applicationContext, Route.DATA_DELETE, "POST", DATA_DELETE_PATH,
        JsonOut().beginObject().field("scope", "device").endObject().toBytes(),
        generation = gen
    )

    /** Without a session only the local half runs. A backup delete, when due, must
     *  answer ok:true before logout and local sign-out; a rejected token signs out
     *  through [SignOutSteps.tokenInvalid]. True means this phone has signed out. */
    internal fun signOutWith(session: Session?, deleteBackup: Boolean, steps: SignOutSteps): Boolean {
        // With no session there is nothing to delete or log out on the server, so only the local
        // sign-out runs, and that always counts as signed out.
        if (session == null) { steps.endLocally(); return true }
        if (deleteBackup || owesBackupDelete(session.snapshot.consent)) {
            val r = steps.deleteBackup(session.gen)
            when (r.action) {
                // ok:true only: anything else is a refusal.
                SyncAction.OK -> if (ApiJson.parse(r.body)?.bool("ok") != true) return false
                SyncAction.SIGN_OUT -> {
                    // A rejected token during the delete ends the session through the
                    // generation-checked path instead of logout, which would send the same
                    // rejected token.
                    steps.tokenInvalid(session.gen)
                    return true
                }
                else -> return false
            }
        }
        // Logout reads the token from TokenVault, and endLocally clears it, so this order is
        // required. Reversed, logout would find no token and send nothing.
        steps.logout()
        steps.endLocally()
        return true
    }

    /** Best-effort logout, waited for at most [LOGOUT_BUDGET_MS]. */
    internal fun logoutBestEffort(context: Context, token: String?) {
        // Without a token there is nothing to invalidate, and no call is made.
        token ?: return
        val app = context.applicationContext
        val task = FutureTask {
            Api.call(
                app, Route.LOGOUT, "POST", LOGOUT_PATH, byteArrayOf('{'.code.toByte(), '}'.code.toByte()),
                bearer = token,
                connectTimeoutMs = LOGOUT_BUDGET_MS, readTimeoutMs = LOGOUT_BUDGET_MS
            )
        }
        // The call runs on a daemon thread so the wait below can give up while the request
        // continues. A daemon thread does not keep the process alive.
        Thread(task, "noscroll-logout").apply { isDaemon = true }.start()
        try {
            // Waits at most 2000 ms. Timeouts and failures are ignored, because logout is best
            // effort.
            task.get(LOGOUT_BUDGET_MS.toLong(), TimeUnit.MILLISECONDS)
        } catch (_: Exception) {
        }
    }

    /** Forgets the token and the account on this phone, leaving [notice] to tell
     *  why. */
    fun signOutLocal(context: Context, notice: Notice?) = synchronized(lock) {
        clearLocal(context.applicationContext, notice)
    }.also { afterSignOut(context.applicationContext) }

    /** Called with [lock] held. */
    private fun clearLocal(app: Context, notice: Notice?) {
        sessionGen++
        TokenVault.clear(app)
        file(app).delete()
        // Setting loaded to true keeps snapshot from rereading the file just deleted.
        cache = null
        loaded = true
        // Any pending sign-in flow is cleared with the account.
        AuthFlow.clearPending(app)
        setNotice(app, notice)
    }

    private fun afterSignOut(app: Context) {
        AuthFlow.onSignedOut()
        Jobs.cancelAccountJobs(app)
        // The sync state goes with the account it belonged to.
        forgetSyncState(app)
        changed(app)
    }

    /** Best effort; from the main thread it runs on [bg]. */
    private fun forgetSyncState(app: Context) {
        val work = Runnable {
            try {
                Db.get(app).write {
                    Kv.deletePrefix(it, "sync_")
                    Kv.delete(it, "history_done")
                }
            } catch (_: Exception) {
            }
        }
        // On the main thread the database write goes to bg; on any other thread it runs inline.
        if (Looper.myLooper() == Looper.getMainLooper()) bg.execute(work) else work.run()
    }

    // ── mutation primitives ──────────────────────────────────────────────────

    /** Apply [f] to the snapshot iff the account is still [gen]. The generation
     *  only changes under the same lock, so the check holds for the whole apply. */
    internal fun update(context: Context, gen: Long? = null, f: (Snapshot) -> Snapshot): Snapshot? =
        synchronized(lock) {
            val app = context.applicationContext
            val cur = snapshot(app) ?: return null
            // With gen null, the change applies to whichever account is current.
            if (gen != null && gen != sessionGen) return null
            val next = f(cur)
            // An unchanged snapshot skips the disk. The write's result is not checked here.
            if (next != cur) write(app, next)
            next
        }

    internal fun updateConsent(
        context: Context, generation: Long? = null, f: (ConsentRecord) -> ConsentRecord
    ): ConsentRecord? = update(context, generation) { it.copy(consent = f(it.consent)) }?.consent

    // ── storage ──────────────────────────────────────────────────────────────

    private fun file(app: Context) = AtomicFile(File(app.noBackupFilesDir, FILE))

    private fun readFile(app: Context): Snapshot? {
        val bytes = try {
            file(app).readFully()
        } catch (_: IOException) {
            return null
        }
        return decode(String(bytes, Charsets.UTF_8))
    }

    private fun write(app: Context, s: Snapshot): Boolean {
        // The cache takes s before the disk write. A caller whose write fails must reset it, as
        // saveSignIn does.
        cache = s
        loaded = true
        // An encoding failure counts as a failed write.
        val bytes = try {
            encode(s)
        } catch (_: Exception) {
            return false
        }.toByteArray(Charsets.UTF_8)
        return file(app).writeBytes(bytes)
    }

    private fun AtomicFile.writeBytes(bytes: ByteArray): Boolean {
        var out: FileOutputStream? = null
        return try {
            out = startWrite()
            out.write(bytes)
            // The write counts only after finishWrite. On IOException, failWrite drops the partial
            // write and the previous file stays.
            finishWrite(out)
            true
        } catch (_: IOException) {
            out?.let { failWrite(it) }; false
        }
    }

    private fun encode(s: Snapshot): String {
        val j = JSONObject()
        j.put("format", FORMAT)
        j.put("userId", s.userId)
        j.put("email", s.email)
        j.put("deviceId", s.deviceId)
        j.put("deviceName", s.deviceName)
        j.put("ent", s.entitlement?.let { JSONObject(EntitlementParser.toJson(it)) } ?: JSONObject.NULL)
        j.put("entServerTime", s.entServerTime ?: JSONObject.NULL)
        j.put("serverTime", s.anchor?.serverTime ?: JSONObject.NULL)
        j.put("receivedElapsed", s.anchor?.receivedElapsed ?: JSONObject.NULL)
        j.put("boot", s.anchor?.boot ?: JSONObject.NULL)
        val c = s.consent
        j.put("consent", JSONObject().apply {
            put("on", c.on); put("posted", c.posted); put("version", c.version)
            put("scope", c.scope)
            // Sorted so the same set always encodes to the same text.
            put("ackTracked", JSONArray().also { a -> c.ackTracked.sorted().forEach(a::put) })
            put("rev", c.rev); put("offPending", c.offPending)
            put("deleteSynced", c.deleteSynced); put("serverOff", c.serverOff)
        })
        j.put("lastStatusMs", s.lastStatusMs)
        j.put("lastStatusOk", s.lastStatusOk)
        j.put("statusFails", s.statusFails)
        j.put("retentionDays", s.retentionDays)
        j.put("otherPhones", s.otherPhones)
        j.put("disabled", s.disabled)
        j.put("badEntitlement", s.badEntitlement)
        return j.toString()
    }

    /** Null for anything unreadable, of another format, or missing an identity. */
    private fun decode(text: String): Snapshot? {
        val j = ApiJson.parse(text) ?: return null
        // Any other format is treated as no account, which means signed out.
        if (j.int_("format") != FORMAT) return null
        // An empty or missing identity field rejects the whole file.
        val userId = j.str("userId")?.takeIf { it.isNotEmpty() } ?: return null
        val email = j.str("email")?.takeIf { it.isNotEmpty() } ?: return null
        val deviceId = j.str("deviceId")?.takeIf { it.isNotEmpty() } ?: return null
        val entServerTime = j.long_("entServerTime")
        val ent = EntitlementParser.parse(j.obj("ent"), entServerTime)
        val serverTime = j.long_("serverTime")
        val elapsed = j.long_("receivedElapsed")
        val boot = j.int_("boot")
        val anchor =
            if (serverTime != null && elapsed != null && boot != null) ClockAnchor(serverTime, elapsed, boot)
            else null
        val c = decodeConsent(j.obj("consent"))
        return Snapshot(
            userId = userId,
            email = email,
            deviceId = deviceId,
            deviceName = j.str("deviceName") ?: "",
            entitlement = ent,
            entServerTime = if (ent != null) entServerTime else null,
            anchor = anchor,
            consent = c,
            lastStatusMs = j.long_("lastStatusMs") ?: 0,
            lastStatusOk = j.bool("lastStatusOk") ?: false,
            statusFails = (j.int_("statusFails") ?: 0).coerceIn(0, 1000),
            retentionDays =
                (j.int_("retentionDays")?.takeIf { it in 1..10_000 } ?: DEFAULT_RETENTION_DAYS),
            otherPhones = (j.int_("otherPhones") ?: 0).coerceAtLeast(0),
            disabled = j.bool("disabled") ?: false,
            badEntitlement = j.bool("badEntitlement") ?: false
        )
    }

    private fun decodeConsent(c: ApiJson?): ConsentRecord {
        if (c == null) return ConsentRecord.NONE
        val ack = mutableSetOf<String>()
        c.arr("ackTracked")?.let { a ->
            for (i in 0 until a.size) {
                // At most 300 acknowledgements are read back; the rest are ignored.
                if (ack.size >= SyncBatcher.MAX_ACK_TRACKED) break
                a.str(i)?.let(ack::add)
            }
        }
        return ConsentRecord(
            on = c.bool("on") ?: false,
            posted = c.bool("posted") ?: false,
            version = c.int_("version") ?: 0,
            scope = c.str("scope")?.takeIf { it in SyncBatcher.SCOPES } ?: "tracked",
            ackTracked = ack,
            rev = c.long_("rev") ?: 0,
            offPending = c.bool("offPending") ?: false,
            deleteSynced = c.bool("deleteSynced") ?: false,
            serverOff = c.bool("serverOff") ?: false
        )
    }

    private fun noticeFile(app: Context) = AtomicFile(File(app.noBackupFilesDir, NOTICE_FILE))

    private fun readNotice(app: Context): Notice? {
        val bytes = try {
            noticeFile(app).readFully()
        } catch (_: IOException) {
            return null
        }
        val word = String(bytes, Charsets.US_ASCII).trim()
        // An unknown or empty word reads as no notice.
        return Notice.values().firstOrNull { it.word == word }
    }

    private fun setNotice(app: Context, notice: Notice?) {
        // A null notice deletes the file; otherwise the file is rewritten atomically.
        if (notice == null) noticeFile(app).delete()
        else noticeFile(app).writeBytes(notice.word.toByteArray(Charsets.US_ASCII))
        noticeCache = notice
        noticeLoaded = true
    }

    private const val LOGOUT_BUDGET_MS = 2_000

    private const val FORMAT = 1

    private const val FILE = "account.json"
    private const val NOTICE_FILE = "account_notice"

    /** Serializes status refreshes. */
    private val statusLock = Object()

    /**
     * A single thread, so app-open and refresh work handed to it runs one task at a time, in
     * order.
     */
    internal val io: ExecutorService by lazy {
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "noscroll-account").apply { isDaemon = true }
        }
    }

    /** Runs work handed off from the main thread. */
    internal val bg: ExecutorService by lazy {
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "noscroll-account-ui").apply { isDaemon = true }
        }
    }
}
