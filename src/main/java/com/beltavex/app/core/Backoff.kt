package com.beltavex.app.core

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * Retry policy. Pure.
 */
object Backoff {
    /** 30s. */
    const val BASE_MS = 30_000L

    /** 6h. */
    const val CAP_MS = 6 * 60 * 60_000L

    /** +/-20%. */
    const val JITTER = 0.2

    const val MAX_ATTEMPTS_PER_DAY = 8

    /** Server Retry-After honored up to one day. */
    const val RETRY_AFTER_CAP_MS = 24 * 60 * 60_000L

    /**
     * Exponential delay without jitter. Shift capped at 10 -- BASE_MS shl 10 already exceeds CAP_MS.
     */
    fun baseDelayMs(attempt: Int): Long {
        // Attempts of 0 or below count as the first; attempt 3 gives 30s shl 2 = 120s.
        val exp = attempt.coerceAtLeast(1) - 1
        // Without the exp guard, shl uses the shift count mod 64, so large attempts could wrap to
        // small or negative delays.
        return if (exp >= 10) CAP_MS else minOf(BASE_MS shl exp, CAP_MS)
    }

    /**
     * [unit] in [0,1] picks the jitter; out-of-range values are clamped and NaN counts as the midpoint.
     * */
    fun delayMs(attempt: Int, unit: Double): Long {
        // Factor spans 0.8 to 1.2; attempt 2 with unit 1.0 gives 60s * 1.2 = 72s.
        val factor = 0.8 + 0.4 * unit.let { if (it.isNaN()) 0.5 else it.coerceIn(0.0, 1.0) }
        return Math.round(baseDelayMs(attempt) * factor)
    }

    /**
     * Disk state is NOT trusted for arithmetic: a [storedCount] > 0 only counts when it was charged
     * to [today]. A stored day from another day (or absent) means the window expired.
     */
    fun attemptsToday(storedDay: Int?, storedCount: Int?, today: Int): Int =
        if (storedDay != null && storedDay == today && storedCount != null && storedCount > 0) storedCount else 0

    /**
     * Delta-seconds or an HTTP-date; null if absent/unparseable -- caller falls back to [delayMs].
     * [header] is wire input: anything longer than 64 chars is rejected, and delta-seconds past
     * 12 digits are clamped before conversion so the multiplication cannot overflow.
     * Negatives fail the digit check and fall through as unparseable.
     */
    fun retryAfterMs(header: String?, nowMs: Long): Long? {
        val h = header?.trim()
        if (h.isNullOrEmpty() || h.length > 64) return null
        if (h.all { it in '0'..'9' }) {
            // More than 12 digits exceeds the cap anyway; clamping keeps sec * 1000 within Long
            // range.
            val sec = if (h.length > 12) Long.MAX_VALUE / 1_000 else h.toLong()
            // capped at RETRY_AFTER_CAP_MS; the HTTP-date below is also clamped at zero
            return minOf(sec * 1_000, RETRY_AFTER_CAP_MS)
        }
        return try {
            // A date already in the past gives a negative delta, which is clamped to zero below.
            val d = ZonedDateTime.parse(h, DateTimeFormatter.RFC_1123_DATE_TIME)
                .toInstant().toEpochMilli() - nowMs
            d.coerceIn(0, RETRY_AFTER_CAP_MS)
        } catch (_: Exception) {
            null
        }
    }

    /** Retry-After wins, policy is the floor. */
    fun waitAfterBusyMs(attempt: Int, unit: Double, retryAfterHeader: String?, nowMs: Long): Long =
        maxOf(retryAfterMs(retryAfterHeader, nowMs) ?: 0L, delayMs(attempt, unit))

    fun mayTry(attemptsToday: Int) = attemptsToday < MAX_ATTEMPTS_PER_DAY
}
