package com.beltavex.app.core

/**
 * Result of one check, one variant per outcome. Being sealed, a `when` over it can be exhaustive
 * without `else`, so adding a variant breaks every such `when` until it is handled.
 */
sealed interface Decision {

    /** Let it through. */
    object None : Decision

    /** Warning that only a few minutes are left before the app's limit. */
    data class Warn5(val pkg: String, val leftS: Long) : Decision

    /** App limit reached, with the snoozes left. */
    data class AppLimit(
        val pkg: String,
        val usedS: Long,
        val limitS: Long,
        val snoozesLeft: Int,
        val category: String?,
    ) : Decision

    /** Daily social limit reached. */
    data class SocialLimit(val usedS: Long, val snoozesLeft: Int) : Decision

    /** Wait screen before the app opens. */
    data class Pause(val seconds: Int, val opensToday: Int) : Decision

    /** Interruption for a break. */
    object Break : Decision

    /** Block screen during focus mode. */
    data class Focus(val untilWall: Long, val breaksLeft: Int) : Decision

    /** Bedtime. */
    data class Bedtime(val unlockAllowed: Boolean, val untilWall: Long) : Decision
}
