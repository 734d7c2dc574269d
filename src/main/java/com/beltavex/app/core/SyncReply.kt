package com.beltavex.app.core

/**
 * The pure reply half of a sync: the local action catalog for every route, the JSON error
 * extraction the client matches on, the success parser (ack/rej/entitlement/serverTime/
 * config version/retention days) and the ack/rej → sync-state mapping.
 */
object SyncReply {

    /**
     * For every route, the error codes each status may carry. A status absent from a route's
     * map (or an error code not listed for it) falls back to [SyncAction.BACKOFF] via [action].
     */
    private val CATALOG: Map<Route, Map<Int, Set<String>>> = mapOf(
        Route.TOKEN to mapOf(
            400 to setOf("bad_request", "invalid_grant"),
            403 to setOf("account_disabled"),
            409 to setOf("too_many_devices"),
            413 to setOf("too_large"),
            415 to setOf("unsupported_media_type"),
        ),
        Route.STATUS to mapOf(401 to setOf("token_invalid"), 403 to setOf("account_disabled")),
        Route.LOGOUT to emptyMap(),
        Route.CONSENT to mapOf(
            400 to setOf("bad_request"),
            401 to setOf("token_invalid"),
            403 to setOf("account_disabled"),
            413 to setOf("too_large"),
            415 to setOf("unsupported_media_type"),
        ),
        Route.SYNC to mapOf(
            400 to setOf("bad_request"),
            401 to setOf("token_invalid"),
            403 to setOf("sync_consent_required", "account_disabled"),
            // The stale-consent refusal: re-POST the consent.
            409 to setOf("consent_mismatch"),
            413 to setOf("too_large"),
            415 to setOf("unsupported_media_type", "bad_encoding"),
        ),
        Route.HISTORY to mapOf(
            400 to setOf("bad_request"),
            401 to setOf("token_invalid"),
            403 to setOf("account_disabled"),
        ),
        Route.DATA_DELETE to mapOf(
            400 to setOf("bad_request"),
            401 to setOf("token_invalid"),
            413 to setOf("too_large"),
            415 to setOf("unsupported_media_type"),
        ),
        Route.CONFIG to emptyMap(),
        // Only 404 (→ NOT_FOUND), 429/503 (→ WAIT_RETRY_AFTER) or BACKOFF.
        Route.PLANS to emptyMap(),
    )

    /** HTTP status + error-code + route → local action. */
    fun action(route: Route, status: Int, contentType: String?, body: String?): SyncAction {
        // Any 2xx counts as success before the catalog is consulted, so no body parsing happens on
        // success.
        if (status in 200..299) return SyncAction.OK
        if (status == 304 && route == Route.CONFIG) return SyncAction.NOT_MODIFIED
        if (status == 404) return SyncAction.NOT_FOUND
        // Rate limiting / maintenance on any route: wait for Retry-After.
        if (status == 429 || status == 503) return SyncAction.WAIT_RETRY_AFTER
        // A status with no entry for this route never reaches the error-code check.
        val expected = CATALOG[route]?.get(status) ?: return SyncAction.BACKOFF
        val code = errorCode(contentType, body)
        // A listed status only acts when the JSON body names an expected code; a non-JSON or
        // unexpected body backs off instead of signing out or stopping.
        if (code == null || code !in expected) return SyncAction.BACKOFF
        return when (status) {
            400 -> if (code == "invalid_grant") SyncAction.INVALID_GRANT else SyncAction.STOP
            401 -> SyncAction.SIGN_OUT
            403 -> if (code == "sync_consent_required") SyncAction.CONSENT_OFF
            else SyncAction.ACCOUNT_DISABLED
            409 -> if (code == "consent_mismatch") SyncAction.REPOST_CONSENT
            else SyncAction.TOO_MANY_DEVICES
            // Only the sync upload can shrink its batch; a too-large token, consent or delete
            // request stops.
            413 -> if (route == Route.SYNC) SyncAction.HALVE_BATCH else SyncAction.STOP
            415 -> if (code == "bad_encoding") SyncAction.RETRY_WITHOUT_GZIP
            else SyncAction.BACKOFF
            else -> SyncAction.BACKOFF
        }
    }

    /**
     * The `error` code of a JSON response body: null unless `Content-Type: application/json`
     * and the body is an object carrying one.
     */
    fun errorCode(contentType: String?, body: String?): String? {
        if (!isJson(contentType)) return null
        return ApiJson.parse(body)?.str("error")
    }

    /** True when the response is `application/json` (content-type parameters ignored). */
    fun isJson(contentType: String?): Boolean =
        contentType?.substringBefore(';')?.trim()?.equals("application/json", true) == true

    /**
     * One day's ack at [rev]: the day is sealed up to [rev] when it does not exceed [storedRev];
     * a newer stored revision is bumped past the stored one (clamped to Int.MAX_VALUE).
     */
    fun applyAck(rev: Int, syncedRev: Int, storedRev: Int): Revs {
        // Example: rev 5, storedRev 7 seals 5 and moves rev to 8; rev 7, storedRev 7 seals 7; rev
        // 9, storedRev 7 keeps syncedRev.
        val sealedRev = if (rev <= storedRev) rev else syncedRev
        val advancedRev = if (rev < storedRev) {
            // Clamped so the bump cannot overflow to a negative revision.
            if (storedRev != Int.MAX_VALUE) storedRev + 1 else storedRev
        } else {
            rev
        }
        return Revs(rev = advancedRev, syncedRev = sealedRev)
    }

    /** One day's rejection: this revision can never succeed, so it is marked as synced. */
    fun applyRejection(rev: Int): Revs = Revs(rev = rev, syncedRev = rev)

    /**
     * Parse a 200 sync response: null unless the body is a JSON object with `ok: true` and an
     * `ack` array. Malformed ack/rej entries are skipped; only days in [sentDays] (when given)
     * count. Per day the highest positive ack count is kept; a rejection is kept only for a day
     * that was not acked and not already rejected, its text cut to 40 characters.
     */
    fun parse(body: String?, sentDays: Set<Int>? = null): SyncResult? {
        val root = ApiJson.parse(body) ?: return null
        if (root.bool("ok") != true) return null
        val ackArr = root.arr("ack") ?: return null
        // Insertion order keeps acks in the order days first appear in the reply.
        val acked = LinkedHashMap<Int, Int>()
        for (i in 0 until ackArr.size) {
            val entry = ackArr.arr(i)
            if (entry == null || entry.size != 2) continue
            val day = entry.int(0) ?: continue
            // Zero or negative counts are not acks.
            val count = entry.int(1)?.takeIf { it >= 1 } ?: continue
            if (sentDays == null || day in sentDays) {
                // A day acked twice keeps its larger count.
                acked[day] = maxOf(acked[day] ?: 0, count)
            }
        }
        val rejections = ArrayList<Rejection>()
        val rej = root.arr("rej")
        if (rej != null) {
            for (i in 0 until rej.size) {
                val e = rej.arr(i)
                if (e == null || e.size != 2) continue
                val day = e.int(0) ?: continue
                val reason = e.str(1)?.take(40) ?: continue
                if (sentDays != null && day !in sentDays) continue
                // The whole ack array is read first, so an ack beats a rejection for the same day
                // whatever their order.
                if (!acked.containsKey(day) && rejections.none { it.day == day }) {
                    rejections += Rejection(day, reason)
                }
            }
        }
        // Values under 10^12 are dropped, so a timestamp in seconds (about 10^9) yields null
        // instead of a wrong time.
        val serverTime = root.long("serverTime")?.takeIf { t -> t > 1_000_000_000L * 1_000 }
        val entitlement = EntitlementParser.parse(root.obj("entitlement"), serverTime)
        val acks = acked.map { (day, count) -> Ack(day, count) }
        return SyncResult(
            acks = acks,
            rejections = rejections,
            entitlement = entitlement,
            badEntitlement = entitlement == null,
            serverTime = serverTime,
            configVersion = ApiJson.configVersion(root),
            retentionDays = ApiJson.retentionDays(root),
        )
    }

    data class Revs(val rev: Int, val syncedRev: Int)
}
