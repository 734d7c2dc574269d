package com.beltavex.app.core

/** Parses an entitlement into a typed `Entitlement`, or `null` when the body is
 *  malformed or implausible. Fail-closed: anything unexpected reads as no entitlement. */
object EntitlementParser {
    /** Accepted plans and sources. */
    val PLANS = setOf("monthly", "yearly", "lifetime", "grant", "trial", "none")
    val SOURCES = setOf("stripe", "grant", "trial", "none")
    private val TIMED = setOf("monthly", "yearly", "trial")
    private val OPEN = setOf("lifetime", "none")

    /**
     * Status is 1–20 lowercase letters or underscores.
     */
    private val STATUS = Regex("^[a-z_]{1,20}$")

    /** Timestamps must be epoch milliseconds, and an expiry at most 400 days after the server time. */
    const val MS_FLOOR = 1_000_000_000_000L
    /**
     * 400 days is 34,560,000,000 ms.
     */
    const val MAX_AHEAD_MS = 400 * 86_400_000L

    fun parse(ent: ApiJson?, serverTime: Long?): Entitlement?  {
        ent ?: return null
        // Without a plausible server time nothing can be checked, so the whole entitlement is
        // rejected.
        if (serverTime == null || serverTime <= MS_FLOOR) return null
        val pro = ent.bool("pro") ?: return null
        val plan = ent.str("plan")?.takeIf { it in PLANS } ?: return null
        val source = ent.str("source")?.takeIf { it in SOURCES } ?: return null
        val status = ent.str("status")?.takeIf(STATUS::matches) ?: return null
        val checkedAt = ent.long("checkedAt")?.takeIf { it > MS_FLOOR } ?: return null
        // a missing or null key means no expiry; any other non-number rejects
        val expiresAt = if (absent(ent, "expiresAt")) null else ent.long("expiresAt") ?: return null
        // Past expiries still count as plausible as long as they are above the floor. Only
        // expiries more than 400 days ahead are refused.
        val plausible = expiresAt != null && expiresAt > MS_FLOOR && expiresAt - serverTime <= MAX_AHEAD_MS

        // Timed plans need a plausible expiry, open plans none; others may have a plausible one.
        when (plan) {
            in TIMED -> if (!plausible) return null
            in OPEN -> if (expiresAt != null) return null
            else -> if (expiresAt != null && !plausible) return null
        }

        // A missing or null willRenew reads as false.
        val willRenew = if (absent(ent, "willRenew")) false else ent.bool("willRenew") ?: return null
        val trialEndsAt = if (absent(ent, "trialEndsAt")) null
            else ent.long("trialEndsAt")?.takeIf { it > MS_FLOOR } ?: return null

        return Entitlement(pro, plan, source, status, expiresAt, willRenew, trialEndsAt, checkedAt)
    }

    fun parseReply(reply: ApiJson?): Entitlement? =
        parse(reply?.obj("entitlement"), reply?.long("serverTime"))

    fun parseReply(text: String?): Entitlement? = parseReply(ApiJson.parse(text))

    /** A received entitlement replaces the previous one; a null keeps it. */
    fun update(previous: Entitlement?, received: Entitlement?): Entitlement? = received ?: previous

    /** Serializes an entitlement to the JSON form `parse` reads. */
    fun toJson(e: Entitlement): String {
        val out = JsonOut().beginObject()
            .field("pro", e.pro).field("plan", e.plan).field("source", e.source).field("status", e.status)
        // Null fields are written as explicit nulls, and parse treats these the same as missing
        // keys.
        out.name("expiresAt")
        if (e.expiresAt == null) out.nullValue() else out.value(e.expiresAt)
        out.field("willRenew", e.willRenew)
        out.name("trialEndsAt")
        if (e.trialEndsAt == null) out.nullValue() else out.value(e.trialEndsAt)
        out.field("checkedAt", e.checkedAt)
        return out.endObject().toJson()
    }

    private fun absent(o: ApiJson, key: String): Boolean = !o.has(key) || o.isNull(key)
}
