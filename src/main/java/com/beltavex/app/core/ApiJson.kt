package com.beltavex.app.core

import java.math.BigDecimal
import java.math.BigInteger
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** A parsed JSON object. */
class ApiJson(val raw: JSONObject) {

    /** Key presence, with no type implied. `status`'s `rotate` is absent / null / object, three different things. */
    fun has(key: String): Boolean = raw.opt(key) != null

    /**
     * An absent key gives false here, while has() is true for an explicit null.
     */
    fun isNull(key: String): Boolean = raw.opt(key) == JSONObject.NULL

    /** A missing or null key, and a key of the wrong type alike, come back null. */
    fun str(key: String): String? = raw.opt(key) as? String

    fun long_(key: String): Long? = asLong(raw.opt(key))

    fun int_(key: String): Int? = asInt(raw.opt(key))

    fun long(key: String): Long? = long_(key)

    fun int(key: String): Int? = int_(key)

    fun bool(key: String): Boolean? = raw.opt(key) as? Boolean

    fun obj(key: String): ApiJson? = (raw.opt(key) as? JSONObject)?.let { ApiJson(it) }

    fun arr(key: String): ApiArr? = (raw.opt(key) as? JSONArray)?.let { ApiArr(it) }

    /** Key names only, sorted. */
    fun keys(): List<String> {
        // names() is null for an empty object.
        val names = raw.names() ?: return emptyList()
        return (0 until names.length()).mapNotNull { names.opt(it) as? String }.sorted()
    }

    companion object {
        /** Nesting deeper than this is rejected. */
        const val MAX_DEPTH = 32

        /**
         * Largest integer a `Double` holds exactly. Beyond it a whole `Double` may already be
         * rounded, so such values are not accepted as `Long`s.
         */
        private const val MAX_SAFE = 9_007_199_254_740_991.0

        /** Parse exactly one JSON object; null on anything else. */
        fun parse(text: String?): ApiJson? {
            return (parseValue(text) as? JSONObject)?.let { ApiJson(it) }
        }

        /** Parse exactly one JSON array; null on anything else. */
        fun parseArray(text: String?): ApiArr? {
            return (parseValue(text) as? JSONArray)?.let { ApiArr(it) }
        }

        private fun parseValue(text: String?): Any? {
            // The depth scan runs on the raw text before org.json sees it, so deeply nested input
            // never reaches the recursive parser.
            if (text.isNullOrEmpty() || !nestingWithin(text, MAX_DEPTH)) return null
            val trimmed = text.trim()
            // org.json accepts bare values and strings; only arrays and objects are wanted here.
            if (!trimmed.startsWith("{") && !trimmed.startsWith("[")) return null
            return try {
                val tokener = JSONTokener(trimmed)
                val value = tokener.nextValue()
                // Trailing content after the value rejects the whole input.
                if (tokener.more()) null else value
            } catch (e: Exception) {
                // Any parse failure becomes null; callers never see an exception.
                null
            } catch (e: StackOverflowError) {
                // The depth scan is the real guard; this only catches org.json's worst case.
                null
            }
        }

        /**
         * True when nesting stays within [max] containers at every point. Brackets inside
         * strings are skipped.
         */
        internal fun nestingWithin(text: String, max: Int): Boolean {
            var depth = 0
            var inString = '\u0000'
            var i = 0
            while (i < text.length) {
                val c = text[i]
                // A backslash skips the next character, so an escaped quote does not end the
                // string.
                if (inString != '\u0000') {
                    when (c) {
                        '\\' -> i++
                        inString -> inString = '\u0000'
                    }
                } else {
                    // An unmatched closer is ignored so depth never goes below zero; balance is
                    // left to the parser.
                    when (c) {
                        '"', '\'' -> inString = c
                        '{', '[' -> {
                            // With max 32, the 33rd open container fails the scan.
                            if (++depth > max) return false
                        }
                        '}', ']' -> if (depth > 0) --depth
                    }
                }
                i++
            }
            return true
        }

        /**
         * Accepts only exact whole numbers: a BigInteger must fit in 63 bits, a BigDecimal must
         * have no fraction and fit a Long.
         */
        fun asLong(v: Any?): Long? = when (v) {
            null -> null
            is Int -> v.toLong()
            is Long -> v
            is Short -> v.toLong()
            is Byte -> v.toLong()
            is Double -> wholeDouble(v)
            is Float -> wholeDouble(v.toDouble())
            is BigInteger -> if (v.bitLength() <= 63) v.toLong() else null
            is BigDecimal -> try { v.longValueExact() } catch (_: ArithmeticException) { null }
            // A JSON string is not a number here.
            else -> null
        }

        /**
         * 3_000_000_000 is a valid Long but outside Int, so it gives null.
         */
        fun asInt(v: Any?): Int? = asLong(v)?.let { if (it in Int.MIN_VALUE..Int.MAX_VALUE) it.toInt() else null }

        /**
         * 3.0 gives 3; 3.5, NaN and 1e16 (past MAX_SAFE) give null.
         */
        private fun wholeDouble(d: Double): Long? =
            if (d.isNaN() || d.isInfinite() || d != kotlin.math.round(d) || kotlin.math.abs(d) > MAX_SAFE) {
                null
            } else {
                d.toLong()
            }

        /** Shape of a device token. */
        val DEVICE_TOKEN = Regex("^nsd_[A-Za-z0-9_-]{43}$")

        /** Public-id shape: `user.id`, the device ids. */
        private val PUBLIC_ID = Regex("^[A-Za-z0-9_]{1,64}$")
        private const val MAX_NAME = 100
        private const val MAX_OTHER_DEVICES = 50

        fun parseTokenReply(text: String?): TokenReply? {
            val o = parse(text) ?: return null
            return tokenReply(o)
        }

        fun tokenReply(o: ApiJson): TokenReply? {
            // Any missing or malformed required field makes the whole reply null.
            val token = o.str("token")?.takeIf { DEVICE_TOKEN.matches(it) } ?: return null
            val user = o.obj("user") ?: return null
            val userId = user.str("id")?.takeIf { PUBLIC_ID.matches(it) } ?: return null
            val email = user.str("email")?.takeIf { it.isNotEmpty() && it.length <= 320 } ?: return null
            val device = o.obj("device") ?: return null
            val deviceId = device.str("id")?.takeIf { PUBLIC_ID.matches(it) } ?: return null
            // A name past the cap is cut to MAX_NAME.
            val name = device.str("name").orEmpty().take(MAX_NAME)
            // serverTime must look like epoch milliseconds.
            val serverTime = o.long_("serverTime")?.takeIf { it > 1_000_000_000_000L } ?: return null
            // A null entitlement does not reject the reply; it is carried as badEntitlement.
            val entitlement = EntitlementParser.parse(o.obj("entitlement"), serverTime)
            return TokenReply(
                token = token,
                userId = userId,
                email = email,
                deviceId = deviceId,
                deviceName = name,
                entitlement = entitlement,
                badEntitlement = entitlement == null,
                serverTime = serverTime,
                configVersion = configVersion(o),
                retentionDays = retentionDays(o),
                otherDevices = otherDevices(o),
            )
        }

        fun parseStatusReply(text: String?): StatusReply? {
            val o = parse(text) ?: return null
            return statusReply(o)
        }

        /**
         * Same checks as tokenReply but without a token; adds backup state and rotation.
         */
        fun statusReply(o: ApiJson): StatusReply? {
            val user = o.obj("user") ?: return null
            val userId = user.str("id")?.takeIf { PUBLIC_ID.matches(it) } ?: return null
            val email = user.str("email")?.takeIf { it.isNotEmpty() && it.length <= 320 } ?: return null
            val device = o.obj("device") ?: return null
            val deviceId = device.str("id")?.takeIf { PUBLIC_ID.matches(it) } ?: return null
            val name = device.str("name").orEmpty().take(MAX_NAME)
            val serverTime = o.long_("serverTime")?.takeIf { it > 1_000_000_000_000L } ?: return null
            val entitlement = EntitlementParser.parse(o.obj("entitlement"), serverTime)
            // `rotate` is `{ token } | null | absent`. An object that does not carry a
            // well-formed token is recorded through `badRotate`.
            val rotate = o.obj("rotate")
            // Example: "rotate": {} or a token of the wrong shape gives rotateToken null and
            // badRotate true; an absent or null rotate leaves badRotate false.
            val rotateToken = rotate?.str("token")?.takeIf { DEVICE_TOKEN.matches(it) }
            return StatusReply(
                userId = userId,
                email = email,
                deviceId = deviceId,
                deviceName = name,
                backup = backupState(device),
                entitlement = entitlement,
                badEntitlement = entitlement == null,
                serverTime = serverTime,
                configVersion = configVersion(o),
                retentionDays = retentionDays(o),
                otherDevices = otherDevices(o),
                rotateToken = rotateToken,
                badRotate = o.has("rotate") && !o.isNull("rotate") && rotateToken == null,
            )
        }

        /** An out-of-range value comes back null rather than rejecting the reply. */
        internal fun configVersion(o: ApiJson): Int? =
            o.int_("configVersion")?.takeIf { it in 0..1_000_000_000 }

        /**
         * Out-of-range values become null instead of rejecting the reply.
         */
        internal fun retentionDays(o: ApiJson): Int? =
            o.int_("retentionDays")?.takeIf { it in 1..10_000 }

        private fun backupState(device: ApiJson): BackupState {
            // Only an explicit null means Off; an absent key falls through to Unknown.
            if (device.isNull("backup")) return BackupState.Off
            // A non-null but malformed backup record is Unknown, not Off.
            val backup = device.obj("backup") ?: return BackupState.Unknown
            val v = backup.int_("v") ?: return BackupState.Unknown
            val scope = backup.str("scope")?.takeIf { it in SCOPES } ?: return BackupState.Unknown
            return BackupState.On(v, scope)
        }

        private val SCOPES = setOf("tracked", "all", "totals")

        private fun otherDevices(o: ApiJson): List<OtherDevice> {
            val array = o.arr("otherDevices") ?: return emptyList()
            val out = ArrayList<OtherDevice>()
            for (i in 0 until array.size) {
                // The cap counts kept entries, so skipped malformed elements do not use up the 50
                // slots.
                if (out.size >= MAX_OTHER_DEVICES) break
                val el = array.obj(i) ?: continue
                // A malformed entry is skipped.
                val id = el.str("id")?.takeIf { PUBLIC_ID.matches(it) } ?: continue
                // A negative days drops the entry, while a negative firstDay or lastDay only drops
                // that field.
                val days = el.int_("days")?.takeIf { it >= 0 } ?: continue
                out.add(
                    OtherDevice(
                        id = id,
                        name = el.str("name").orEmpty().take(MAX_NAME),
                        client = el.str("client").orEmpty().take(MAX_NAME),
                        days = days,
                        firstDay = el.int_("firstDay")?.takeIf { it >= 0 },
                        lastDay = el.int_("lastDay")?.takeIf { it >= 0 },
                    ),
                )
            }
            return out
        }
    }
}
