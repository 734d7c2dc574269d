package com.beltavex.app.core

/**
 * Result of one check, one variant per outcome. Being sealed, a `when` over it can be exhaustive
 * without `else`, so adding a variant breaks every such `when` until it is handled.
 */
sealed interface Decision {

    /** Deixa passar. */
    object None : Decision

    /** Aviso de que faltam poucos minutos para o limite da app. */
    data class Warn5(val pkg: String, val leftS: Long) : Decision

    /** Limite da app atingido, com adiamentos restantes. */
    data class AppLimit(
        val pkg: String,
        val usedS: Long,
        val limitS: Long,
        val snoozesLeft: Int,
        val category: String?,
    ) : Decision

    /** Limite diário de social atingido. */
    data class SocialLimit(val usedS: Long, val snoozesLeft: Int) : Decision

    /** Ecrã de espera antes de abrir a app. */
    data class Pause(val seconds: Int, val opensToday: Int) : Decision

    /** Interrupção para uma pausa. */
    object Break : Decision

    /** Ecrã de bloqueio durante o modo foco. */
    data class Focus(val untilWall: Long, val breaksLeft: Int) : Decision

    /** Hora de deitar. */
    data class Bedtime(val unlockAllowed: Boolean, val untilWall: Long) : Decision
}
