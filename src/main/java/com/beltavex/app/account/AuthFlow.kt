package com.beltavex.app.account

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.AtomicFile
import android.widget.Toast
import com.beltavex.app.BuildConfig
import com.beltavex.app.MainActivity
import com.beltavex.app.R
import com.beltavex.app.core.ApiJson
import com.beltavex.app.core.JsonOut
import com.beltavex.app.core.Pkce
import com.beltavex.app.core.Route
import com.beltavex.app.core.SyncAction
import com.beltavex.app.core.SyncBatcher
import com.beltavex.app.data.Kv
import com.beltavex.app.jobs.Jobs
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The browser sign-in flow.  [start] persists a PKCE verifier and state and builds the connect URL; the
 * noscroll:// callback is checked against that pending state, and the code is redeemed for a token.
 */
object AuthFlow {

    sealed class Status {
        /** No interesting flow state. */
        object Idle : Status()

        /** The browser opened the connect page; the code has not come back yet. */
        object InBrowser : Status()

        /** The code arrived and is being exchanged for a token. */
        object Redeeming : Status()

        /** The token was vaulted and the sign-in saved. */
        data class SignedIn(val email: String) : Status()

        /** The flow ended without signing in. */
        data class Failed(val problem: Problem) : Status()
    }

    enum class Problem {
        EXPIRED,
        INVALID_GRANT,
        TOO_MANY_DEVICES,
        ACCOUNT_DISABLED,
        NOT_AVAILABLE,
        UNREACHABLE,
        NO_BROWSER,
        VAULT,
    }

    const val CONNECT_PATH = "/noscroll/connect"

    const val MANAGE_PATH = "/noscroll/manage"

    const val TOKEN_PATH = "/api/noscroll/token"

    const val USE_CUSTOM_TAB = true

    const val DELETE_ACCOUNT_PATH = "$MANAGE_PATH#delete"

    /** Extra key routing MainActivity to a tab. */
    const val EXTRA_TAB = "tab"
    const val TAB_YOU = "you"

    @Volatile
    private var lastRedeemed: String? = null

    const val DEVICE_CAP_SHOWN = 10

    /** How long a pending sign-in stays valid. */
    const val PENDING_VALID_MS = 600_000L

    private val pendingLock = Any()
    private const val PENDING_FILE = "auth_pending.json"
    const val EXTRA_CUSTOM_TAB_SESSION = "android.support.customtabs.extra.SESSION"

    @Volatile
    var status: Status = Status.Idle
        private set

    /** Only one redeem runs at a time. */
    private val redeeming = AtomicBoolean(false)

    /** Set once a sign-in completes; cleared on sign-out. */
    @Volatile
    var justSignedIn: Boolean = false
        private set

    /** One-shot: set after a successful sign-in, cleared by whoever takes it. */
    private val consentDue = AtomicBoolean(false)

    /**
     * getAndSet hands true to exactly one caller per sign-in.
     */
    fun takeConsentDue(): Boolean = consentDue.getAndSet(false)

    internal fun onSignedOut() {
        justSignedIn = false
        consentDue.set(false)
        // Only a SignedIn status is reset; a Failed status survives sign-out.
        if (status is Status.SignedIn) {
            status = Status.Idle
        }
    }

    // ---- Start ----

    /**
     * Mint the verifier and state, persist them, and build the connect URL.
     *
     * The persistence is a hard precondition: if the pending file will not write there is no flow to start.
     */
    fun start(context: Context, client: String = "play"): Uri? {
        val app = context.applicationContext
        val verifier = Pkce.newVerifier()
        val state = Pkce.newState()
        val pending = Pending(
            verifier = verifier,
            state = state,
            client = client,
            createdMs = System.currentTimeMillis(),
            createdElapsed = SystemClock.elapsedRealtime(),
            boot = Account.bootCount(app),
        )
        // If the write fails, nothing else has changed yet. Each call overwrites any earlier
        // pending flow, so a callback from an older browser tab reads as MISMATCH.
        if (!savePending(app, pending)) {
            return null
        }

        // A fresh sign-in clears any held-token notice (never the token itself).
        TokenVault.clearLost()
        if (Account.notice(app) != null) {
            Account.clearNotice(app)
        }

        return Uri.parse(connectUrl(app, Pkce.challenge(verifier), state, client))
    }

    fun connectUrl(context: Context, challenge: String, state: String, client: String): String =
        "${Api.site(context)}$CONNECT_PATH#v=1&c=$challenge&s=$state&client=$client"

    fun signInIntent(uri: Uri, customTab: Boolean): Intent =
        Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE).apply {
            // A Custom Tab is a plain VIEW intent carrying the session extra.
            if (customTab) {
                // The key's presence, even with a null binder, is what asks the browser for a
                // Custom Tab.
                putExtras(Bundle().apply { putBinder(EXTRA_CUSTOM_TAB_SESSION, null) })
            }
        }

    fun openSignIn(activity: Activity, plainBrowser: Boolean): Boolean {
        val uri = start(activity)
        if (uri == null) {
            setStatus(activity, Status.Failed(Problem.UNREACHABLE))
            return false
        }
        return try {
            // InBrowser is set only once startActivity has returned.
            activity.startActivity(signInIntent(uri, !plainBrowser))
            setStatus(activity, Status.InBrowser)
            true
        } catch (e: ActivityNotFoundException) {
            // A failed launch must not leave a live verifier behind.
            clearPending(activity)
            setStatus(activity, Status.Failed(Problem.NO_BROWSER))
            false
        } catch (e: SecurityException) {
            clearPending(activity)
            setStatus(activity, Status.Failed(Problem.NO_BROWSER))
            false
        }
    }

    /**
     * Opens a page of the website.  Returns false without touching the status when the browser could not be
     * launched.
     */
    fun openPage(activity: Activity, path: String): Boolean {
        return try {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(Api.site(activity) + path))
                    .addCategory(Intent.CATEGORY_BROWSABLE),
            )
            true
        } catch (e: ActivityNotFoundException) {
            false
        } catch (e: SecurityException) {
            false
        }
    }

    /**
     * The person has seen a failure; let the screen stop saying so.
     *
     * Touches nothing while a redeem is in flight or after sign-in.
     */
    fun clearStatus(context: Context) {
        // Redeeming and SignedIn are left alone, so a redeem in flight keeps its status.
        if (status is Status.Failed || status is Status.InBrowser) setStatus(context, Status.Idle)
    }

    // ---- Callback ----

    /**
     * The deep-link callback: validate the state against the pending flow, then redeem on a worker thread.
     * A state mismatch keeps the pending flow and signs nobody out.
     */
    internal fun onCallback(activity: Activity, uri: Uri?) {
        val app = activity.applicationContext
        // Scheme only: host and path are not checked.
        if (uri == null || uri.scheme != "noscroll") return

        val code = queryParam(uri, "code")
        val state = queryParam(uri, "state")

        // A code this app already redeemed arriving again just lands on the You tab.
        if (code != null && code == lastRedeemed) {
            openYou(activity)
            return
        }

        if (code == null || state == null || !Pkce.isCodeOrState(code) || !Pkce.isCodeOrState(state)) {
            expired(activity)
            return
        }

        val (verdict, pending) = check(app, state)
        when (verdict) {
            Check.MATCH -> {
                // The screen is brought forward first and then shows Redeeming while the worker
                // runs.
                openYou(activity)
                if (pending != null) redeemAsync(app, code, pending)
            }

            Check.MISMATCH -> {
                // The verifier is kept.
                Toast.makeText(app, R.string.account_error_wrong_phone, Toast.LENGTH_LONG).show()
            }

            Check.EXPIRED -> expired(activity)
        }
    }

    /**
     * Uri.getQueryParameter throws on opaque URIs; such a callback reads as a missing parameter.
     */
    private fun queryParam(uri: Uri, name: String): String? = try {
        uri.getQueryParameter(name)
    } catch (e: RuntimeException) {
        null
    }

    private fun expired(activity: Activity) {
        setStatus(activity, Status.Failed(Problem.EXPIRED))
        Toast.makeText(activity.applicationContext, R.string.account_error_expired, Toast.LENGTH_LONG).show()
        openYou(activity)
    }

    /** Bring the You tab of MainActivity forward over whatever is on screen. */
    internal fun openYou(activity: Activity) {
        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity on top receives this intent
        // instead of a new copy stacking up.
        val you = Intent(activity, MainActivity::class.java)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
            )
            .putExtra(EXTRA_TAB, TAB_YOU)
        // A failed launch is ignored; the status already says what happened.
        try {
            activity.startActivity(you)
        } catch (ignored: RuntimeException) {
        }
    }

    /**
     * Matches the callback's state against the pending flow.  Only a stale or missing flow is cleared here; a
     * mismatch keeps the pending flow.
     */
    private fun check(app: Context, state: String): Pair<Check, Pending?> {
        val p = loadPending(app) ?: return Check.EXPIRED to null

        // 10 minutes, and a reboot kills it.
        if (!isFresh(app, p)) {
            clearPending(app)
            return Check.EXPIRED to null
        }
        if (!Pkce.constantTimeEquals(p.state, state)) return Check.MISMATCH to p

        return Check.MATCH to p
    }

    /**
     * A boot count that differs, or an elapsed-clock age below 0 or above PENDING_VALID_MS, ends
     * the flow. For example, created at 5_000 and checked at 400_000 gives an age of 395_000,
     * which is still fresh.
     */
    private fun isFresh(app: Context, p: Pending): Boolean {
        val boot = Account.bootCount(app)
        if (boot != p.boot) return false
        val age = SystemClock.elapsedRealtime() - p.createdElapsed
        if (age < 0 || age > PENDING_VALID_MS) return false

        // Boot count unknown: the wall clock must agree as well.
        if (boot < 0 && (System.currentTimeMillis() - p.createdMs !in 0..PENDING_VALID_MS)) return false
        return true
    }

    private fun redeemAsync(app: Context, code: String, p: Pending) {
        // A second callback while a redeem is in flight is dropped; the flag is released in the
        // finally below, whatever redeem does.
        if (!redeeming.compareAndSet(false, true)) return
        // Redeeming is set before the worker starts, so the screen never shows Idle between the
        // callback and the request.
        setStatus(app, Status.Redeeming)
        Account.io.execute {
            try {
                redeem(app, code, p)
            } catch (e: Exception) {
                // A crash must not strand the screen on a spinner.
                setStatus(app, Status.Failed(Problem.UNREACHABLE))
            } finally {
                redeeming.set(false)
            }
        }
    }

    /**
     * POST the code and verifier to the token endpoint; on success vault the token, save the sign-in, and only
     * then drop the pending flow.
     */
    private fun redeem(app: Context, code: String, p: Pending) {
        val body = tokenBody(app, code, p)
        if (body == null) {
            setStatus(app, Status.Failed(Problem.UNREACHABLE))
            return
        }
        val r = Api.call(
            app,
            route = Route.TOKEN,
            method = "POST",
            path = TOKEN_PATH,
            body = body,
            auth = false,
        )

        val now = SystemClock.elapsedRealtime()
        val nowMs = System.currentTimeMillis()
        when (r.action) {
            SyncAction.OK -> Unit
            SyncAction.TOO_MANY_DEVICES -> {
                setStatus(app, Status.Failed(Problem.TOO_MANY_DEVICES))
                return
            }

            SyncAction.INVALID_GRANT -> {
                setStatus(app, Status.Failed(Problem.INVALID_GRANT))
                return
            }

            SyncAction.ACCOUNT_DISABLED -> {
                setStatus(app, Status.Failed(Problem.ACCOUNT_DISABLED))
                return
            }

            SyncAction.NOT_FOUND -> {
                setStatus(app, Status.Failed(Problem.NOT_AVAILABLE))
                return
            }

            else -> {
                setStatus(app, Status.Failed(Problem.UNREACHABLE))
                return
            }
        }

        val result = ApiJson.parseTokenReply(r.body)
        if (result == null) {
            setStatus(app, Status.Failed(Problem.UNREACHABLE))
            return
        }

        // A token that cannot be vaulted and saved is logged out again, never left half-installed.
        if (!TokenVault.put(app, result.token)) {
            Account.logoutBestEffort(app, result.token)
            setStatus(app, Status.Failed(Problem.VAULT))
            return
        }

        if (!Account.saveSignIn(app, result, now, Account.bootCount(app), nowMs)) {
            TokenVault.clear(app)
            Account.logoutBestEffort(app, result.token)
            setStatus(app, Status.Failed(Problem.VAULT))
            return
        }

        // Set only after both writes succeed, so a repeat of this code lands on the You tab.
        clearPending(app)
        lastRedeemed = code
        justSignedIn = true
        consentDue.set(true)

        // Another device with recorded days: download the history again.
        if (result.otherDevices.any { it.days > 0 }) {
            // A failed delete is ignored and the download is still scheduled.
            try {
                Kv.delete(app, "history_done")
            } catch (e: Exception) {
            }
            Jobs.downloadHistory(app)
        }

        Account.afterSignIn(app, result.configVersion)
        setStatus(app, Status.SignedIn(result.email))
    }

    /** The token request body, or null when no install id can be read. */
    private fun tokenBody(app: Context, code: String, p: Pending): ByteArray? {
        val installId = InstallId.getOrNull(app) ?: return null

        // An install time that cannot be read is sent as null rather than failing the request.
        val firstInstall = try {
            app.packageManager.getPackageInfo(app.packageName, 0).firstInstallTime
        } catch (e: Exception) {
            null
        }
        // Only a plausible install time that is not in the future is sent.
        val installedAt = firstInstall?.takeIf { it > 1_000_000_000_000L && it <= System.currentTimeMillis() + 86_400_000L }

        val out = JsonOut()
            .beginObject()
            .field("code", code)
            .field("verifier", p.verifier)
            .field("client", p.client)
            .name("device").beginObject().field("installId", installId).field("name", deviceName())
            .field("appVersion", BuildConfig.VERSION_CODE).field("sdk", Build.VERSION.SDK_INT)
            .field("tz", SyncBatcher.zoneOrUtc(TimeZone.getDefault().id)).name("installedAt")
        if (installedAt == null) {
            out.nullValue()
        } else {
            out.value(installedAt)
        }
        // The first endObject closes "device", the second closes the outer object.
        return out.endObject().endObject().toBytes()
    }

    /**
     * What this phone is called: manufacturer and model, printable ASCII only, trimmed and capped at [NAME_MAX].
     */
    internal fun deviceName(): String {
        val raw = "${Build.MANUFACTURER.orEmpty()} ${Build.MODEL.orEmpty()}"
        // Non-printable and non-ASCII characters are dropped, then the text is cut to 60 and
        // trimmed again so a cut never ends in a space. "Maker  Model ü" becomes "Maker  Model".
        // An empty result falls back to "Android".
        val clean = raw.filter { it.code in 0x20..0x7e }.trim().take(NAME_MAX).trim()
        return clean.ifEmpty { "Android" }
    }

    private const val NAME_MAX = 60

    /**
     * Called from the worker thread as well; status is volatile so readers on other threads see
     * the latest value.
     */
    private fun setStatus(context: Context, s: Status) {
        status = s
        Account.changed(context)
    }

    // ---- Pending state (no-backup, atomic) ----

    private fun pendingFile(app: Context): AtomicFile =
        AtomicFile(File(app.noBackupFilesDir, PENDING_FILE))

    private fun savePending(app: Context, p: Pending): Boolean {
        val raw = JsonOut()
            .beginObject()
            .field("verifier", p.verifier).field("state", p.state).field("client", p.client)
            .field("createdMs", p.createdMs).field("createdElapsed", p.createdElapsed).field("boot", p.boot)
            .endObject().toBytes()
        synchronized(pendingLock) {
            val file = pendingFile(app)
            var out: FileOutputStream? = null
            return try {
                // startWrite can throw before out is set; failWrite runs only once a stream exists
                // and leaves the previous file intact.
                out = file.startWrite()
                out.write(raw)
                file.finishWrite(out)
                true
            } catch (e: IOException) {
                out?.let { file.failWrite(it) }
                false
            }
        }
    }

    /** Reads the pending flow from disk. */
    internal fun loadPending(context: Context): Pending? {
        val app = context.applicationContext
        // The return inside the inline synchronized block leaves loadPending itself. A missing
        // file throws FileNotFoundException and so reads as no flow.
        val raw = synchronized(pendingLock) {
            try {
                String(pendingFile(app).readFully(), Charsets.US_ASCII)
            } catch (e: IOException) {
                return null
            }
        }
        val json = ApiJson.parse(raw) ?: return null

        // Shape-checked on the way out: a malformed file reads as "no flow", not a crash.
        return Pending(
            verifier = json.str("verifier")?.takeIf { Pkce.isCodeOrState(it) } ?: return null,
            state = json.str("state")?.takeIf { Pkce.isCodeOrState(it) } ?: return null,
            client = json.str("client")?.takeIf { it.isNotEmpty() } ?: return null,
            createdMs = json.long("createdMs") ?: return null,
            createdElapsed = json.long("createdElapsed") ?: return null,
            boot = json.int("boot") ?: return null,
        )
    }

    /** Deletes the pending verifier and state. */
    fun clearPending(context: Context) {
        val app = context.applicationContext
        synchronized(pendingLock) { pendingFile(app).delete() }
    }

    data class Pending(
        val verifier: String,
        val state: String,
        val client: String,
        val createdMs: Long,
        val createdElapsed: Long,
        val boot: Int,
    )

    private enum class Check { MATCH, MISMATCH, EXPIRED }
}
