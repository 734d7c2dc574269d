/*
 * Syncs locally stored usage days to the server, gated by sign-in, attempt backoff, a stored pause
 * and posted consent, all checked in runLocked before any day is read. SyncBatcher plans which
 * dirty days expire and how the rest are batched, upload walks those batches through a Transport,
 * and finish turns the End it reports into a retry, a pause or a follow-up job. Runs share their
 * state only through Kv keys: "sync_attempt" holds "day:count", and "sync_paused_until_ms" and
 * "sync_last_error" hold a pause. ApiTransport pins the session generation and consent revision at
 * creation and re-checks both before every send and accept.
 */
package com.beltavex.app.account

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.SystemClock
import com.beltavex.app.BuildConfig
import com.beltavex.app.config.ActiveConfig
import com.beltavex.app.core.Backoff
import com.beltavex.app.core.ClockGuard
import com.beltavex.app.core.DayMath
import com.beltavex.app.core.DayRow
import com.beltavex.app.core.Route
import com.beltavex.app.core.SyncAction
import com.beltavex.app.core.SyncBatcher
import com.beltavex.app.core.SyncEnvelope
import com.beltavex.app.core.SyncReply
import com.beltavex.app.core.SyncRequest
import com.beltavex.app.core.SyncResult
import com.beltavex.app.data.Db
import com.beltavex.app.data.Kv
import com.beltavex.app.data.UsageRepo
import com.beltavex.app.jobs.Jobs
import java.time.ZoneId
import kotlin.math.max
import kotlin.random.Random

/**
 * Uploads dirty usage days to the sync endpoint in batches, once the user is signed in and
 * consent has been posted.
 *
 * [run] drains under one process-wide lock so a scheduled and a manual run never interleave.
 */
object SyncRunner {
    const val SYNC_PATH = "/api/noscroll/sync"

    /** Longest stored pause that is still honored (25 hours). */
    private const val MAX_PAUSE_MS = 25L * 3_600_000L

    /** Pause written after the server asked to stop (18 hours). */
    const val STOP_PAUSE_MS = 18L * 3_600_000L

    /**
     * Lock object behind run; runLocked executes only while it is held, so every
     * read-plan-upload-finish cycle completes before the next starts.
     */
    private val runLock = Any()

    fun run(context: Context) {
        val app = context.applicationContext
        // The application context is taken so nothing held during the drain is tied to a
        // shorter-lived context.
        synchronized(runLock) { runLocked(app) }
    }

    /** UTC day from the anchored clock when available, otherwise from [wall]. */
    internal fun todayUtc(app: Context, wall: Long): Int {
        val anchor = Account.clockAnchor(app)
        val elapsed = SystemClock.elapsedRealtime()
        val bootCount = Account.bootCount(app)
        // ClockGuard.anchored yields null when no usable anchor exists, and then the wall time
        // passed in decides the day.
        val base = ClockGuard.anchored(anchor, elapsed, bootCount) ?: wall
        // floorDiv rounds toward negative infinity, so one millisecond before the epoch maps to
        // day -1, not day 0.
        return Math.floorDiv(base, DayMath.DAY_MS).toInt()
    }

    private fun runLocked(app: Context) {
        ActiveConfig.load(app)
        // With no session nothing runs, and no sync job is scheduled either.
        Account.session(app) ?: return
        Jobs.scheduleSync(app)
        val now = System.currentTimeMillis()
        val usage = Db.get(app)
        val state = usage.read { db -> readState(db, now) }
        // The attempt count is checked before the pause, so an exhausted day returns without
        // rescheduling.
        if (!Backoff.mayTry(state.attempts)) return
        val pausedUntil = state.pausedUntil
        if (pausedUntil != null) {
            // The retry job is delayed by the pause time still left; readState has already dropped
            // pauses that are over or longer than 25 hours.
            Jobs.syncRetry(app, pausedUntil - now)
            return
        }
        // Pending consent is posted before any upload; every action not listed counts one attempt
        // with no reply to take a retry-after from.
        when (Consent.postIfPending(app)) {
            SyncAction.OK -> Unit
            SyncAction.STOP -> { stop(app, "bad_request", now); return }
            SyncAction.SIGN_OUT, SyncAction.ACCOUNT_DISABLED -> return
            else -> { retry(app, state.day, state.attempts, now, null); return }
        }
        // The session is read again because posting consent may have changed it, and only the
        // posted, enabled consent of a listed scope may upload.
        val live = Account.session(app) ?: return
        val consent = live.snapshot.consent
        if (!consent.on || !consent.posted || live.snapshot.disabled ||
            consent.scope !in SyncBatcher.SCOPES) return
        val (todayDay, dirty) = usage.read { db ->
            val day = UsageRepo.today(db, now)
            day to UsageRepo.dirtyDays(db, day)
        }
        // today is the local day from UsageRepo, while todayUtc gives the UTC day; the planner
        // receives both.
        val today = todayDay.toInt()
        val plan = SyncBatcher.plan(
            dirty,
            today,
            todayUtc(app, now),
            Account.retentionDays(app),
            consent.scope,
            consent.ackTracked,
        )
        // Expired days are marked synced without being sent, so they stop being dirty even when no
        // batch follows.
        if (plan.expired.isNotEmpty()) {
            usage.write { db ->
                for (d in plan.expired) UsageRepo.markSynced(db, d.toLong())
            }
        }
        if (plan.batches.isEmpty()) return
        // More dirty days than this plan covers: schedule a follow-up run when done.
        val holdCandidates = dirty.count { SyncBatcher.isDirty(it, today) }
        // Example: 90 dirty days that count as dirty for today, 5 expired and 62 batched gives 90
        // > 67, so finish schedules another run after a clean drain.
        val selected = plan.expired.size + plan.batches.sumOf { it.size }
        val carriesHeld = holdCandidates > selected
        val active = ActiveConfig.current()
        // One envelope, with zone, config version, app version, consent version and scope, is
        // shared by every request of this drain.
        val envelope = SyncEnvelope(zoneNow(), active.version, BuildConfig.VERSION_CODE, consent.version, consent.scope)
        val inForce = active.rules.associate { it.key to it.packages }
        val bundled = ActiveConfig.bundled().rules.associate { it.key to it.packages }
        val outcome = upload(
            plan.batches,
            build = { days ->
                val narrowed = narrowForBundledRules(
                    days, consent.scope, consent.ackTracked, inForce, bundled, active.ignoreApps,
                )
                SyncBatcher.request(envelope, narrowed, consent.ackTracked, inForce)
            },
            transport = ApiTransport(app, live.gen, consent.rev),
        )
        finish(app, state, outcome, carriesHeld, now)
    }

    /**
     * With the "tracked" scope, drops a day's rule block when a bundled package of that rule is
     * neither in the rule in force nor acknowledged as tracked, yet was used that day or is ignored.
     */
    internal fun narrowForBundledRules(
        days: List<DayRow>,
        scope: String,
        ackTracked: Set<String>,
        inForce: Map<String, Collection<String>>,
        bundled: Map<String, Collection<String>>,
        ignored: Set<String>,
    ): List<DayRow> {
        // Only the "tracked" scope is narrowed; for any other scope the rows pass through
        // untouched.
        if (scope != "tracked") return days
        return days.map { row ->
            if (row.ruleBlocks.isEmpty()) return@map row
            val present = row.apps.mapTo(HashSet()) { it.pkg }
            val kept = row.ruleBlocks.filter { (key, _) ->
                val live = inForce[key] ?: emptyList()
                val shipped = bundled[key] ?: emptyList()
                // Example: bundled packages {a, b}, in force {a}, b not acknowledged; if b was
                // used that day or is ignored the rule block is dropped, otherwise it is kept.
                shipped.none { it !in live && it !in ackTracked && (it in present || it in ignored) }
            }
            // Rows with no dropped block are returned as the same instance.
            if (kept.size != row.ruleBlocks.size) row.copy(ruleBlocks = kept) else row
        }
    }

    /**
     * Result of upload: why it ended, the reply that ended it if any, requests sent and batches
     * accepted.
     */
    class Outcome(
        val end: End,
        val reply: Api.Reply?,
        val requests: Int,
        val accepted: Int,
    )

    /** Why [upload] returned. */
    enum class End {
        DONE, CAP, CHANGED, TRANSIENT, STOP, TOO_LARGE, SIGN_OUT, CONSENT_OFF, DISABLED, REPOST,
    }

    interface Transport {
        /**
         * Returns false when the reply's session no longer matches, which upload treats as
         * CHANGED.
         */
        fun accept(result: SyncResult, session: Long): Boolean

        /** Null when the session or consent changed and nothing may be sent. */
        fun send(request: SyncRequest, gzip: Boolean): Api.Reply?
    }

    /** Sends [batches] in order, at most 8 requests per drain and at most 62 days per request.
     * A batch the server finds too large is halved; after a gzip rejection gzip stays off. */
    internal fun upload(
        batches: List<List<DayRow>>,
        build: (List<DayRow>) -> SyncRequest,
        transport: Transport,
    ): Outcome {
        // Over-long batches are split from the front, and the tail goes back to the head of the
        // queue, so day order is kept.
        val queue = ArrayDeque(batches)
        var chunkCap = SyncBatcher.MAX_DAYS
        var attempts = 0
        var accepted = 0
        var gzipArmed = true
        while (queue.isNotEmpty()) {
            // The cap is checked before taking a batch, so reaching it leaves the rest queued and
            // unsent.
            if (attempts >= 8) return Outcome(End.CAP, null, attempts, accepted)
            val remaining = queue.removeFirst()
            val chunk = if (remaining.size > chunkCap) {
                queue.addFirst(remaining.subList(chunkCap, remaining.size))
                remaining.subList(0, chunkCap)
            } else {
                remaining
            }
            val request = build(chunk)
            // Gzip is used only if the request wants it and no earlier request in this drain was
            // refused for gzip.
            val sendGzip = gzipArmed && request.gzip
            var reply = transport.send(request, sendGzip) ?: return Outcome(End.CHANGED, null, attempts, accepted)
            attempts += 1
            if (reply.action == SyncAction.RETRY_WITHOUT_GZIP && sendGzip) {
                // The plain resend counts as a second request.
                if (attempts >= 8) {
                    queue.addFirst(chunk)
                    return Outcome(End.CAP, null, attempts, accepted)
                }
                reply = transport.send(request, false) ?: return Outcome(End.CHANGED, null, attempts, accepted)
                attempts += 1
                gzipArmed = false
            }
            if (reply.action == SyncAction.OK) {
                // An OK reply without a session is treated as a changed session, not as success.
                val claimed = reply.session ?: return Outcome(End.CHANGED, null, attempts, accepted)
                // Parsing is checked against the days actually sent; a body that fails to parse
                // ends the drain as TRANSIENT with the reply kept.
                val parsed = SyncReply.parse(reply.body, request.days.toSet())
                    ?: return Outcome(End.TRANSIENT, reply, attempts, accepted)
                if (!transport.accept(parsed, claimed)) {
                    return Outcome(End.CHANGED, null, attempts, accepted)
                }
                accepted++
                continue
            }
            if (reply.action == SyncAction.SIGN_OUT) return Outcome(End.SIGN_OUT, reply, attempts, accepted)
            if (reply.action == SyncAction.ACCOUNT_DISABLED) return Outcome(End.DISABLED, reply, attempts, accepted)
            if (reply.action == SyncAction.STOP) return Outcome(End.STOP, reply, attempts, accepted)
            if (reply.action == SyncAction.HALVE_BATCH) {
                if (chunk.size <= 1) return Outcome(End.TOO_LARGE, reply, attempts, accepted)
                // Example: a rejected chunk of 62 sets the cap to 31; re-queued, it is split into
                // 31 sent now and 31 queued, and the cap stays at 31 for the rest of the drain.
                chunkCap = max(1, chunk.size / 2)
                queue.addFirst(chunk)
                continue
            }
            if (reply.action == SyncAction.CONSENT_OFF) return Outcome(End.CONSENT_OFF, reply, attempts, accepted)
            if (reply.action == SyncAction.REPOST_CONSENT) return Outcome(End.REPOST, reply, attempts, accepted)
            return Outcome(End.TRANSIENT, reply, attempts, accepted)
        }
        return Outcome(End.DONE, null, attempts, accepted)
    }

    private fun finish(app: Context, state: SyncState, out: Outcome, backlog: Boolean, now: Long) {
        // Any accepted batch resets the attempt count.
        var attempts = if (out.accepted > 0) 0 else state.attempts
        val session = out.reply?.session
        when (out.end) {
            End.DONE -> if (backlog) Jobs.syncSoon(app)
            // A capped drain that made progress asks for a soon run; one with no progress counts
            // as a failed attempt.
            End.CAP -> if (out.accepted > 0) {
                Jobs.syncSoon(app)
            } else {
                retry(app, state.day, attempts, now, null)
            }
            // A changed session or consent counts no attempt and schedules nothing.
            End.CHANGED -> Unit
            End.TRANSIENT -> retry(app, state.day, attempts, now, out.reply)
            End.STOP -> stop(app, "bad_request", now)
            End.TOO_LARGE -> stop(app, "too_large", now)
            // Server sign-out, consent-off and disabled replies act only when the reply names its
            // session, which is passed on for matching.
            End.SIGN_OUT -> if (session != null) Account.onTokenInvalid(app, session)
            End.CONSENT_OFF -> if (session != null) Consent.serverTurnedOff(app, session)
            End.DISABLED -> if (session != null) Account.markDisabled(app, session)
            End.REPOST -> if (session != null) {
                Consent.markUnposted(app, session)
                // A consent repost counts as an attempt and stores it, so repeated repost replies
                // end up stopped by Backoff.mayTry.
                attempts++
                val counted = attempts
                Db.get(app).write { db ->
                    Kv.put(db, "sync_attempt", attemptValue(state.day, counted))
                }
                if (Backoff.mayTry(attempts)) Jobs.syncSoon(app)
            }
        }
    }

    private class ApiTransport(
        private val app: Context,
        private val gen: Long,
        private val consentRev: Long,
    ) : Transport {
        /**
         * Elapsed-realtime of the latest reply; accept passes it to Account.applySyncReply.
         */
        private var receivedElapsed = 0L

        override fun send(request: SyncRequest, gzip: Boolean): Api.Reply? {
            // Returning null here is what upload reads as CHANGED.
            if (!unchanged()) return null
            val reply = Api.call(
                app, Route.SYNC, "POST", SYNC_PATH, request.body(gzip),
                if (gzip) mapOf("Content-Encoding" to "gzip") else emptyMap(), generation = gen,
            )
            receivedElapsed = SystemClock.elapsedRealtime()
            // No status and no session: Api.call sent nothing, because the pinned session is no
            // longer the one held. A failure on the network is filed under the session.
            return reply.takeIf { it.status != Api.NO_REPLY || it.session != null }
        }

        override fun accept(result: SyncResult, session: Long): Boolean {
            // The reply must belong to the pinned generation and the account must still hold that
            // generation before anything is written.
            if (session != gen) return false
            Account.session(app)?.takeIf { it.gen == session } ?: return false
            val now = System.currentTimeMillis()
            Db.get(app).write { usage ->
                for (ack in result.acks) UsageRepo.ack(usage, ack.day.toLong(), ack.storedRev.toLong())
                // Rejected days are marked synced so they are not resent, and only their count is
                // kept in "sync_rejected".
                for (rejected in result.rejections) UsageRepo.markSynced(usage, rejected.day.toLong())
                if (result.rejections.isNotEmpty()) Kv.add(usage, "sync_rejected", result.rejections.size.toLong())
                // A successful batch clears the attempt count, any pause and the last error in one
                // write with the acks.
                Kv.delete(usage, "sync_attempt", "sync_paused_until_ms", "sync_last_error")
                Kv.put(usage, "sync_last_ok_ms", now)
                Kv.put(usage, "ever_synced", 1L)
            }
            Account.applySyncReply(app, result, session, receivedElapsed)
            return true
        }

        /** True while the session, its generation and the posted consent are still the ones this
         * transport was created for. */
        private fun unchanged(): Boolean {
            val session = Account.session(app) ?: return false
            val consent = session.snapshot.consent
            return session.gen == gen && !session.snapshot.disabled && consent.on &&
                consent.posted && consent.rev == consentRev
        }
    }

    /** Records the error code and pauses syncing for [STOP_PAUSE_MS]. */
    private fun stop(app: Context, code: String, now: Long) {
        // The pause starts from the run's now, and readState honours it for up to 25 hours.
        Db.get(app).write { db ->
            Kv.put(db, "sync_last_error", code)
            Kv.put(db, "sync_paused_until_ms", now + STOP_PAUSE_MS)
        }
    }

    /**
     * If looking up the system zone throws, the envelope reports "UTC".
     */
    private fun zoneNow(): String = try {
        ZoneId.systemDefault().id
    } catch (_: RuntimeException) {
        "UTC"
    }

    private class SyncState(val day: Int, val attempts: Int, val pausedUntil: Long?)

    private fun readState(db: SQLiteDatabase, now: Long): SyncState {
        /**
         * This day is the UTC day of the wall clock, used to tell whether the stored attempt count
         * belongs to today.
         */
        val day = Math.floorDiv(now, DayMath.DAY_MS).toInt()
        val attempt = Kv.get(db, "sync_attempt")
        val attempts = Backoff.attemptsToday(attemptDay(attempt), attemptCount(attempt), day)
        // A pause that is already over or longer than MAX_PAUSE_MS is ignored.
        val pausedUntil = Kv.getLong(db, "sync_paused_until_ms")?.takeIf {
            it > now && it - now <= MAX_PAUSE_MS
        }
        return SyncState(day, attempts, pausedUntil)
    }

    /** Counts one more attempt and schedules the next one; a server retry-after also pauses. */
    private fun retry(app: Context, day: Int, attemptsBefore: Int, now: Long, reply: Api.Reply?) {
        val attempts = attemptsBefore + 1
        // A Retry-After header is read only when the server action asks to wait.
        val retryAfter = reply?.takeIf { it.action == SyncAction.WAIT_RETRY_AFTER }?.header("retry-after")
        val pause = Backoff.waitAfterBusyMs(attempts, Random.nextDouble(), retryAfter, now)
        // The pause is stored only when the header parses; otherwise the wait only delays the job.
        val paused = Backoff.retryAfterMs(retryAfter, now) != null
        Db.get(app).write { db ->
            Kv.put(db, "sync_attempt", attemptValue(day, attempts))
            if (paused) Kv.put(db, "sync_paused_until_ms", now + pause)
        }
        // Once Backoff.mayTry refuses the new count, the attempt is stored but no retry job is
        // scheduled.
        if (Backoff.mayTry(attempts)) {
            Jobs.syncRetry(app, pause)
        }
    }

    /**
     * Encodes the attempt record, e.g. day 19876 with 3 attempts gives "19876:3".
     */
    internal fun attemptValue(day: Int, count: Int): String = "$day:$count"

    /**
     * Without a colon the part before it is empty and the day is null, e.g. "abc" gives null.
     */
    internal fun attemptDay(value: String?): Int? = value?.substringBefore(':', "")?.trim()?.toIntOrNull()

    /**
     * Needs a colon; "19876:3" gives 3, while "19876" or "19876:x" gives null.
     */
    internal fun attemptCount(value: String?): Int? = value
        ?.takeIf { ':' in it }
        ?.substringAfter(':')
        ?.trim()
        ?.toIntOrNull()
}
