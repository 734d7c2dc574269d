/*
 * Holds the state carried between evaluation batches and converts it to and from JSON. toJson
 * writes every field by hand in a fixed order, writing each absent scalar as null and each boolean
 * inside `open` or `left` as 1 or 0. parse reads the same keys back through org.json. It rejects
 * the whole text only when it cannot be parsed or `atMs` is missing, and it drops bad map entries
 * one at a time. The JSON key names must match on both sides, including short keys such as
 * `lastEv` for lastEventMs.
 */
package com.beltavex.app.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * State carried from one evaluation batch to the next, stored as compact JSON.
 *
 * ## Wire format
 * - `open`: `{pkg:[sinceMs,[classKeys],lastOwnMs,superseded]}` — [OpenApp]; `lastOwnMs`
 *   optional on read (defaults to `sinceMs`); `superseded` optional on read (0)
 * - `left`: `{pkg:[lastLeftMs,offSince]}`
 * - `seen`: `{key:ms}`
 * - top-level scalars: atMs, screenOn, keyguard, unlockedSince, lastExitUnlocked, lastEv,
 *   top, lastRow, lastHidden, pendingHidden
 *
 * Absent scalars other than `atMs` read as null.
 */
data class Carry(
    val atMs: Long,
    val screenOn: Boolean?,
    val keyguard: Boolean?,
    val unlockedSince: Long?,
    val lastExitUnlocked: Long?,
    val open: Map<String, OpenApp>,
    val left: Map<String, LeftApp>,
    val lastEventMs: Long? = null,
    val top: String? = null,
    val seen: Map<String, Long> = emptyMap(),
    val lastRowMs: Long? = null,
    val lastHiddenMs: Long? = null,
    val pendingHiddenMs: Long? = null,
) {
    /**
     * One app in `open`, written as a four-element array; superseded travels as the number 1 or 0.
     */
    data class OpenApp(
        val sinceMs: Long,
        val classes: List<String>,
        val lastOwnMs: Long,
        val superseded: Boolean,
    )

    /**
     * One app in `left`, written as a two-element array whose second element is offSince as 1 or
     * 0.
     */
    data class LeftApp(
        val lastLeftMs: Long,
        val offSince: Boolean,
    )

    /** Serializes with [str] escaping. */
    fun toJson(): String {
        val sb = StringBuilder("{\"atMs\":").append(atMs)
        /**
         * A null scalar is written as the literal null, which parse reads as JSONObject.NULL; that
         * is neither a Boolean nor a Number, so it comes back as null.
         */
        sb.append(",\"screenOn\":").append(screenOn?.toString() ?: "null")
        sb.append(",\"keyguard\":").append(keyguard?.toString() ?: "null")
        sb.append(",\"unlockedSince\":").append(unlockedSince?.toString() ?: "null")
        sb.append(",\"lastExitUnlocked\":").append(lastExitUnlocked?.toString() ?: "null")
        sb.append(",\"open\":{")
        /**
         * With sinceMs 100, no classes, lastOwnMs 150 and superseded true, an entry becomes
         * "pkg":[100,[],150,1].
         */
        sb.append(open.entries.joinToString(",") { (pkg, o) ->
            str(pkg) + ":[" + o.sinceMs + ",[" +
                o.classes.joinToString(",") { str(it) } + "]," + o.lastOwnMs +
                "," + (if (o.superseded) 1 else 0) + "]"
        })
        sb.append("},\"left\":{")
        sb.append(left.entries.joinToString(",") { (pkg, l) ->
            str(pkg) + ":[" + l.lastLeftMs + "," + (if (l.offSince) 1 else 0) + "]"
        })
        /**
         * The JSON key is lastEv, not the property name, and parse reads the same short key.
         */
        sb.append("},\"lastEv\":").append(lastEventMs?.toString() ?: "null")
        sb.append(",\"top\":").append(top?.let { str(it) } ?: "null")
        sb.append(",\"seen\":{")
        sb.append(seen.entries.joinToString(",") { (k, v) -> str(k) + ":" + v })
        sb.append("},\"lastRow\":").append(lastRowMs?.toString() ?: "null")
        sb.append(",\"lastHidden\":").append(lastHiddenMs?.toString() ?: "null")
        sb.append(",\"pendingHidden\":").append(pendingHiddenMs?.toString() ?: "null")
        return sb.append('}').toString()
    }

    companion object {
        /**
         * Parses the wire shape; null for null/empty/malformed input or a missing `atMs`.
         * Malformed `open`/`left`/`seen` entries are skipped.
         */
        fun parse(text: String?): Carry? {
            if (text.isNullOrEmpty()) return null
            return try {
                val o = JSONObject(text)
                // A missing or non-numeric atMs makes the whole parse return null, not a Carry
                // with a default time.
                val atMs = o.opt("atMs").long_() ?: return null
                val open = LinkedHashMap<String, OpenApp>()
                (o.opt("open") as? JSONObject)?.let { obj ->
                    for (pkg in obj.keys()) {
                        val arr = obj.opt(pkg) as? JSONArray ?: continue
                        // An entry whose first element is not a finite number is dropped; later
                        // entries are still read.
                        val since = arr.opt(0).long_() ?: continue
                        // Class keys that are not strings are left out silently, so a list can
                        // come back shorter than the one that was written.
                        val classes = (arr.opt(1) as? JSONArray)?.let { ja ->
                            buildList { for (i in 0 until ja.length()) (ja.opt(i) as? String)?.let { add(it) } }
                        } ?: emptyList()
                        // A two-element entry such as [100,[]] gets lastOwnMs 100; an entry like
                        // [100,[],90] is raised to 100 by the next step.
                        val lastOwn = arr.opt(2).long_() ?: since
                        // lastOwnMs never precedes sinceMs.
                        val lastOwnClamped = maxOf(lastOwn, since)
                        // superseded is true only when the fourth element truncates to 1, as 1 or
                        // 1.7 do; a JSON true reads as false.
                        open[pkg] = OpenApp(since, classes, lastOwnClamped, arr.opt(3).long_() == 1L)
                    }
                }
                val left = LinkedHashMap<String, LeftApp>()
                (o.opt("left") as? JSONObject)?.let { obj ->
                    for (pkg in obj.keys()) {
                        val arr = obj.opt(pkg) as? JSONArray ?: continue
                        val ms = arr.opt(0).long_() ?: continue
                        left[pkg] = LeftApp(ms, arr.opt(1).long_() == 1L)
                    }
                }
                val seen = LinkedHashMap<String, Long>()
                (o.opt("seen") as? JSONObject)?.let { obj ->
                    for (k in obj.keys()) {
                        // The continue runs before the assignment, so a non-numeric value skips
                        // the key and stores nothing.
                        seen[k] = obj.opt(k).long_() ?: continue
                    }
                }
                Carry(
                    atMs,
                    o.opt("screenOn") as? Boolean,
                    o.opt("keyguard") as? Boolean,
                    o.opt("unlockedSince").long_(),
                    o.opt("lastExitUnlocked").long_(),
                    open, left,
                    o.opt("lastEv").long_(),
                    o.opt("top") as? String,
                    seen,
                    o.opt("lastRow").long_(),
                    o.opt("lastHidden").long_(),
                    o.opt("pendingHidden").long_(),
                )
            } catch (e: Exception) {
                // Any exception, for example from text that is not a JSON object, makes parse
                // return null.
                null
            }
        }

        /** Number → Long (truncated); non-numbers, NaN and infinities → null. */
        private fun Any?.long_(): Long? {
            val n = this as? Number ?: return null
            val d = n.toDouble()
            if (d.isNaN() || d.isInfinite()) return null
            // Truncation goes toward zero, so 2.9 gives 2 and -2.9 gives -2.
            return n.toLong()
        }

        /** JSON string literal: quote + escape quote, backslash, control chars. */
        internal fun str(s: String): String = buildString(s.length + 2) {
            append('"')
            for (c in s) {
                when {
                    c == '"' -> append("\\\"")
                    c == '\\' -> append("\\\\")
                    c.code < 0x20 -> append("\\u").append(c.code.toString(16).padStart(4, '0'))
                    else -> append(c)
                }
            }
            append('"')
        }
    }
}
