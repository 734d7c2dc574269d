/*
 * Scores a day of phone use from 0 to 100, stores the per-part breakdown as compact JSON, and
 * later turns that JSON back into short reason lines. compute asks parts for sub-scores between 0
 * and 1, takes a weighted average over only the parts present, and json records each sub-score
 * with its raw inputs plus the list of dropped parts. parse reads that JSON into a Sheet. reasons
 * ranks the sheet's parts as positive or negative, and reasonText phrases one part through
 * Formats.
 */
package com.beltavex.app.core

import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

object HealthScore {
 /**
  * Falls linearly from 1 at full to 0 at zero. For the night part, 1950 s gives (3600 - 1950) /
  * (3600 - 300) = 0.5.
  */
 fun ramp(x: Double, full: Double, zero: Double): Double = when {
        x <= full -> 1.0
        x >= zero -> 0.0
        else -> (zero - x) / (zero - full)
    }
    /**
     * Gives 1 up to the goal, then falls linearly to 0 at twice the goal. A goal of zero or below
     * counts as unlimited and always gives 1. For x = 5400 and g = 3600, the result is 1 -
     * 1800/3600 = 0.5.
     */
    fun over(x: Double, g: Double): Double = if (g <= 0 || x <= g) 1.0 else maxOf(0.0, 1.0 - (x - g) / g)

    /**
     * Rounds to four decimals, so 0.123456 becomes 0.1235.
     */
    fun c4(c: Double): Double = Math.round(c * 10000.0) / 10000.0
    const val VERSION = 1
    /**
     * Parts scoring from 0.6 up to just below 0.8 are neither positive nor negative reasons.
     */
    const val POSITIVE_AT = 0.8
    const val NEGATIVE_BELOW = 0.6
    const val WIN_DEFAULT = "default"
    const val WIN_BEDTIME = "bedtime"
    private const val NIGHT_FULL_S = 5 * 60L
    private const val NIGHT_ZERO_S = 60 * 60L
    private const val BREAK_FULL_S = 2 * 3600.0
    private const val NOTIFS_FULL = 100.0
    private const val NOTIFS_ZERO = 300.0
    /**
     * The weights add up to 100. The key is the JSON field name. Entry order sets the JSON order
     * and breaks ties when reasons are sorted.
     */
    enum class Part(val key: String, val weight: Int) {
        SCREEN("screen", 35), SOCIAL("social", 20), PICKUPS("pickups", 15),
        NIGHT("night", 15), BREAKS("breaks", 10), NOTIFS("notifs", 5);
        companion object {
            fun byKey(key: String?): Part? = entries.firstOrNull { it.key == key }
        }
    }

    /**
     * One part as read back from JSON: c is the sub-score, x the measured value, g the goal, win
     * the night window, k the finished focus sessions, and m the average focus minutes. Fields
     * absent from the JSON are null.
     */
    data class PartValue(
        val c: Double,
        val x: Long?,
        val g: Long? = null,
        val win: String? = null,
        val k: Int? = null,
        val m: Int? = null,
    )


    data class Sheet(val v: Int, val parts: Map<Part, PartValue>, val dropped: List<Part>)

    data class Inputs(
        val screenS: Long,
        val goalScreenS: Long,
        val socialS: Long,
        val goalSocialS: Long,
        val unlocks: Int?,
        val goalUnlocks: Int,
        val nightS: Long,
        val longestFreeS: Long?,
        val focusDone: Int,
        val notifs: Int?,
        val q: Int = 0,
        /** The active night window's id ([WIN_DEFAULT] or [WIN_BEDTIME]); stamped on night. */
        val nightWin: String = WIN_DEFAULT,
        /** Total focus time, averaged over [focusDone] sessions into m (to sheets only). */
        val focusS: Long = 0,
    )

    class Result(val score: Int, val parts: Map<Part, Double>, val json: String) {
        val label: String get() = label(score)
    }

    /**
     * Only the weights of present parts go into the denominator, so a dropped part does not lower
     * the score. wused is never zero, because SCREEN, SOCIAL and NIGHT are always set. Example:
     * SCREEN 1.0, SOCIAL 0.5 and NIGHT 0.0 with the rest dropped give (35 + 10 + 0) * 100 / 70 =
     * 64.29, rounded to 64.
     */
    fun compute(i: Inputs): Result? {
        val parts = parts(i) ?: return null
        var wsum = 0.0
        var wused = 0
        parts.forEach { (p, c) -> wsum += p.weight * c; wused += p.weight }
        val score = Math.round(wsum * 100.0 / wused).toInt()
        return Result(score, parts, json(i, parts))
    }

    fun label(score: Int): String = when {
        score >= 80 -> "Great"
        score >= 60 -> "Good"
        score >= 40 -> "Fair"
        else -> "Heavy day"
    }

    /**
     * Returns null only for the quality bits below. Otherwise the LinkedHashMap keeps insertion
     * order, which follows the enum order.
     */
    fun parts(i: Inputs): Map<Part, Double>? {
        // Quality bits 0x01 or 0x10: no score.
        if (i.q and 0x11 != 0) return null
        val out = LinkedHashMap<Part, Double>()
        out[Part.SCREEN] = over(i.screenS.toDouble(), i.goalScreenS.toDouble())
        out[Part.SOCIAL] = over(i.socialS.toDouble(), i.goalSocialS.toDouble())
        if (i.unlocks != null) out[Part.PICKUPS] = over(i.unlocks.toDouble(), i.goalUnlocks.toDouble())
        out[Part.NIGHT] = ramp(i.nightS.toDouble(), NIGHT_FULL_S.toDouble(), NIGHT_ZERO_S.toDouble())
        // Breaks count when a longest free stretch is known or a focus session was done;
        // otherwise this part is dropped from the denominator.
        if (i.longestFreeS != null || i.focusDone != 0) {
            // A longest free stretch of 3600 s gives 0.5, but any finished focus session lifts the
            // part to 1.0.
            val free = minOf(1.0, (i.longestFreeS ?: 0L) / BREAK_FULL_S)
            out[Part.BREAKS] = maxOf(free, if (i.focusDone < 1) 0.0 else 1.0)
        }
        // Quality bit 0x40 drops notifications.
        if (i.notifs != null && i.q and DayQuality.NOTIF_PARTIAL == 0) out[Part.NOTIFS] = ramp(i.notifs.toDouble(), NOTIFS_FULL, NOTIFS_ZERO)
        return out
    }

    /**
     * Prints the four-decimal rounding without an exponent or trailing zeros, so 0.5 prints as
     * "0.5" and 1.0 as "1".
     */
    private fun num4(c: Double): String =
        BigDecimal.valueOf(Math.round(c * 10000.0)).movePointLeft(4).stripTrailingZeros().toPlainString()

    /**
     * The string is built by hand in enum order, with one object per present part. Every part in
     * the enum but missing from c is listed under "dropped", so parse can tell dropped parts apart
     * from corrupt ones.
     */
    fun json(i: Inputs, c: Map<Part, Double>): String {
        val sb = StringBuilder()
        sb.append("{\"v\":$VERSION,\"p\":{")
        var first = true
        for (p in Part.entries) {
            val value = c[p] ?: continue
            if (!first) sb.append(',')
            first = false
            sb.append('"').append(p.key).append("\":{\"c\":").append(num4(value))
            when (p) {
                Part.SCREEN -> sb.append(",\"x\":").append(i.screenS)
                    .append(",\"g\":").append(i.goalScreenS)
                Part.SOCIAL -> sb.append(",\"x\":").append(i.socialS)
                    .append(",\"g\":").append(i.goalSocialS)
                Part.PICKUPS -> sb.append(",\"x\":").append(i.unlocks)
                    .append(",\"g\":").append(i.goalUnlocks)
                // Any window id other than bedtime is written as default, so parse only ever sees
                // one of the two ids.
                Part.NIGHT -> sb.append(",\"x\":").append(i.nightS)
                    .append(",\"win\":\"")
                    .append(if (i.nightWin == WIN_BEDTIME) WIN_BEDTIME else WIN_DEFAULT)
                    .append('"')
                Part.BREAKS -> {
                    // When longestFreeS is unknown, x is written as the JSON literal null.
                    // longField then reads it back as null because it is not a Number.
                    sb.append(",\"x\":${i.longestFreeS ?: "null"},\"k\":${i.focusDone}")
                    focusMinutes(i)?.let { sb.append(",\"m\":$it") }
                }
                Part.NOTIFS -> sb.append(",\"x\":").append(i.notifs)
            }
            sb.append('}')
        }
        sb.append("},\"dropped\":[")
        val dropped = Part.entries.filter { it !in c }.joinToString(",") { "\"${it.key}\"" }
        sb.append(dropped).append("]}")
        return sb.toString()
    }

    /** null on empty or corrupt JSON. */
    fun parse(text: String?): Sheet? {
        // A missing or mistyped "v" or "p" rejects the whole sheet. A single part with a missing
        // or out-of-range c is skipped on its own. Any parsing exception gives null.
        if (text.isNullOrEmpty()) return null
        return try {
            val root = JSONObject(text)
            val v = root.opt("v") as? Number ?: return null
            val p = root.opt("p") as? JSONObject ?: return null
            val parts = LinkedHashMap<Part, PartValue>()
            for (part in Part.entries) {
                val po = p.opt(part.key) as? JSONObject ?: continue
                val c = po.opt("c") as? Number ?: continue
                val cd = c.toDouble()
                if (cd.isNaN() || cd < 0.0 || cd > 1.0) continue
                parts[part] = PartValue(
                    c = cd,
                    x = longField(po, "x"),
                    g = longField(po, "g"),
                    win = po.opt("win") as? String,
                    k = longField(po, "k")?.toInt(),
                    m = longField(po, "m")?.toInt(),
                )
            }
            val dropped = ArrayList<Part>()
            val da = root.opt("dropped") as? JSONArray
            // Unknown or non-string entries in "dropped" are ignored.
            if (da != null) for (idx in 0 until da.length()) {
                Part.byKey(da.opt(idx) as? String)?.let { dropped.add(it) }
            }
            Sheet(v = v.toInt(), parts = parts, dropped = dropped)
        } catch (e: Exception) {
            null
        }
    }

    /** Unlimited goal means goal <= 0 on timers/pickups: the part is never a reason. */

    private fun noGoal(p: Part, v: PartValue): Boolean =
        p in setOf(Part.SCREEN, Part.SOCIAL, Part.PICKUPS) && v.g != null && v.g <= 0

    /**
     * card shows up to two negatives followed by one positive, and sheet shows up to three of
     * each.
     */
    data class Reasons(val positive: List<Part>, val negative: List<Part>) {
        fun card(): List<Pair<Part, Boolean>> =
            negative.take(2).map { it to false } + positive.take(1).map { it to true }

        fun sheet(): Pair<List<Part>, List<Part>> = positive.take(3) to negative.take(3)
    }

    /**
     * Positives are ordered by weight. Negatives are ordered by weighted shortfall: SCREEN at 0.5
     * gives 35 * 0.5 = 17.5 and comes before NIGHT at 0.0, which gives 15. Both sorts are stable,
     * so ties keep enum order.
     */
    fun reasons(sheet: Sheet): Reasons {
        val computed = Part.entries.filter { it in sheet.parts && !noGoal(it, sheet.parts.getValue(it)) }
        val positive = computed.filter { partScore(sheet, it) >= POSITIVE_AT }
            .sortedByDescending { it.weight }
        val negative = computed.filter { partScore(sheet, it) < NEGATIVE_BELOW }
            .sortedByDescending { it.weight * (1.0 - partScore(sheet, it)) }
        return Reasons(positive, negative)
    }

    /** The captured sub-score of [p]; only ever read for parts present in the sheet. */

    private fun partScore(sheet: Sheet, p: Part): Double = sheet.parts.getValue(p).c

    /** Missing or corrupt JSON reads as no reasons. */
    fun reasons(scoreJson: String?): Reasons =
        parse(scoreJson)?.let { reasons(it) } ?: Reasons(emptyList(), emptyList())

    /** One line of text for [part] as a positive or negative reason; null when there is nothing to say. */
    fun reasonText(part: Part, positive: Boolean, sheet: Sheet, is24Hour: Boolean): String? {
        // Returns null for parts absent from the sheet and for timer or pickup parts with an
        // unlimited goal.
        val v = sheet.parts[part] ?: return null
        if (noGoal(part, v)) return null
        val x = v.x
        fun duration(s: Long): String = Formats.duration(s)
        return when (part) {
            Part.SCREEN -> {
                val g = v.g
                // A positive reason whose value is still above the goal is phrased as close to the
                // goal instead of under it.
                if (g == null || x == null) null
                else if (!positive) "Screen time ${duration(x)}, ${duration(x - g)} over your ${duration(g)} goal"
                else if (x <= g) "Screen time ${duration(x)}, under your ${duration(g)} goal"
                else "Screen time ${duration(x)}, close to your ${duration(g)} goal"
            }
            Part.SOCIAL -> {
                val g = v.g
                if (g == null || x == null) null
                else if (!positive) "Social apps ${duration(x)}, ${duration(x - g)} over your ${duration(g)} limit"
                else if (x <= g) "Social apps ${duration(x)}, within your ${duration(g)} limit"
                else "Social apps ${duration(x)}, close to your ${duration(g)} limit"
            }
            Part.PICKUPS -> {
                val g = v.g
                if (g == null || x == null) null
                else if (!positive) "$x pickups, ${x - g} more than your goal of $g"
                else if (x <= g) "$x pickups, under your goal of $g"
                else "$x pickups, close to your goal of $g"
            }
            Part.NIGHT -> {
                // The default window is shown as the default night start and end from
                // ScheduleMath, formatted for a 12- or 24-hour clock.
                val window = if (v.win == WIN_BEDTIME) {
                    "after bedtime"
                } else {
                    "between " + Formats.clockShort(ScheduleMath.DEFAULT_NIGHT_START_MIN, is24Hour) + " and " + Formats.clockShort(ScheduleMath.DEFAULT_NIGHT_END_MIN, is24Hour)
                }
                when {
                    x == null -> if (positive) "No phone use $window" else null
                    // Under one minute of night use still reads as no phone use.
                    positive && x < 60L -> "No phone use $window"
                    positive -> "Only ${duration(x)} on your phone $window"
                    else -> "${duration(x)} on your phone $window"
                }
            }
            Part.BREAKS -> {
                // The free fraction is recomputed from x, because the stored c may have been
                // lifted to 1.0 by a focus session. Only a real stretch of at least 0.8 of two
                // hours gets the stretch wording first.
                val c = if (x == null) 0.0 else minOf(1.0, x / BREAK_FULL_S)
                if (!positive) {
                    // A negative reason with no known stretch gives null.
                    x?.let { "Your longest break from the phone was ${duration(it)}" }
                } else if (x != null && c >= 0.8) {
                    "${duration(x)} phone-free stretch"
                } else if ((v.k ?: 0) >= 1) {
                    v.m?.let { "Finished a $it-minute focus session" } ?: "Finished a focus session"
                } else {
                    x?.let { "${duration(it)} phone-free stretch" }
                }
            }
            Part.NOTIFS -> x?.let {
                if (positive) "$it notifications, a calm day"
                else "$it notifications. Silencing a few apps could help"
            }
        }
    }

    /**
     * The average is rounded to whole minutes: 3000 s over 2 sessions gives 25. An average under
     * half a minute rounds to 0, and m is then left out.
     */
    private fun focusMinutes(i: Inputs): Int? =
        if (i.focusDone >= 1 && i.focusS > 0) {
            // positivity = k>=1; time just enriches: avg minutes across the day's sessions.
            val avg = Math.round(i.focusS / 60.0 / i.focusDone).toInt()
            avg.takeIf { it > 0 }
        } else null

    /**
     * Non-numbers, NaN and infinite values give null. Fractional numbers are cut down to a whole
     * number by toLong.
     */
    private fun longField(o: JSONObject, key: String): Long? {
        val n = o.opt(key) as? Number ?: return null
        val d = n.toDouble()
        if (d.isNaN() || d.isInfinite()) return null
        return n.toLong()
    }
}
