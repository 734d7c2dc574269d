package com.beltavex.app.core

import java.time.LocalDate
import java.time.format.DateTimeParseException

/**
 * Recognises the per-day usage keys stored by older versions, and tells which stored
 * keys are no longer used.
 */
object LegacyKeys {

    sealed interface Key { val day: Long }
    data class UseTotal(override val day: Long) : Key            // usetotal_YYYY-MM-DD
    data class Use(override val day: Long, val pkg: String) : Key // use_YYYY-MM-DD_PKG
    data class Opens(override val day: Long, val pkg: String) : Key // opens_YYYY-MM-DD_PKG

    private const val USE_TOTAL = "usetotal_"
    private const val USE = "use_"
    private const val OPENS = "opens_"
    private const val DATE_LEN = 10
    private const val MAX_PKG = 150

    /** The key's shape, or null if it is not a well-formed usage key. */
    fun parse(key: String): Key? = when {
        key.startsWith(USE_TOTAL) ->
            if (key.length == USE_TOTAL.length + DATE_LEN) day(key, 9)?.let(::UseTotal) else null
        // 4 and 6 are the prefix lengths of use_ and opens_.
        key.startsWith(USE) -> dayAndPkg(key, 4)?.let { (d, p) -> Use(d, p) }
        key.startsWith(OPENS) -> dayAndPkg(key, 6)?.let { (d, p) -> Opens(d, p) }
        else -> null
    }

    /** True for the listed keys and for every usage-prefixed key, well-formed or not. */
    fun isRemoved(key: String): Boolean =
        key in REMOVED_KEYS || key.startsWith(USE) || key.startsWith(USE_TOTAL) || key.startsWith(OPENS)

    private fun dayAndPkg(key: String, at: Int): Pair<Long, String>? {
        // The date must be followed by '_' and at least one package character.
        if (key.length <= at + DATE_LEN + 1 || key[at + DATE_LEN] != '_') return null
        val day = day(key, at) ?: return null
        val pkg = key.substring(at + DATE_LEN + 1)
        // Package names over 150 characters or with whitespace or control characters make the key
        // malformed.
        return if (pkg.length <= MAX_PKG && pkg.none { it.isWhitespace() || it.isISOControl() }) day to pkg else null
    }

    /** Epoch day of a `YYYY-MM-DD` date starting at [at], or null. */
    private fun day(key: String, at: Int): Long? {
        if (key.length < at + DATE_LEN) return null
        val s = key.substring(at, at + DATE_LEN)
        // ASCII digits only, with '-' at positions 4 and 7.
        s.indices.forEach {
            // Only ASCII digits pass, so LocalDate.parse never sees a sign or other digit forms.
            if (if (it == 4 || it == 7) s[it] != '-' else s[it] !in '0'..'9') return null
        }
        // A well-shaped but impossible date, such as month 13, throws and yields null.
        return try { LocalDate.parse(s).toEpochDay() } catch (_: DateTimeParseException) { null }
    }

    val REMOVED_KEYS = setOf(
        "auth_token",
        "account_email",
        "pro_kind", "pro_until",
        "limit_snooze",
        "sleep_unlock_until",
        "disclosure_ok",
        "total", "day",
        "today",
    )
}
