package com.beltavex.app.core

/**
 * Estatísticas de um dia. Os campos opcionais ficam a `null` enquanto não
 * forem definidos, e a 0 quando começam em 0.
 *
 * @param screenS        segundos totais de ecrã ligado.
 * @param goalScreenS    meta de ecrã (s).
 * @param socialS        segundos em apps sociais.
 * @param goalSocialS    meta de social (s). Começa em 1h.
 * @param focusS         segundos de modo foco.
 * @param unlocks        número de desbloqueios; null enquanto não definido.
 * @param goalUnlocks    meta de desbloqueios. Começa em 80.
 * @param longestFreeS   segundos do maior período sem ecrã; null enquanto não definido.
 * @param bedtimeKept    1/0 — hora de deitar cumprida/não; null enquanto não definido.
 * @param apps           tempo por app no dia.
 * @param hourScreenS    índice por hora → segundos no ecrã naquela hora.
 */
data class DayStats(
    val day: Long,
    val screenS: Long,
    val goalScreenS: Long,
    val q: Int = 0,
    val complete: Boolean = true,
    val socialS: Long = 0L,
    val goalSocialS: Long = 3600L,
    val unlocks: Int? = null,
    val goalUnlocks: Int = 80,
    val notifs: Int? = null,
    val nightS: Long = 0L,
    val longestFreeS: Long? = null,
    val focusS: Long = 0L,
    val focusDone: Int = 0,
    val bedtimeKept: Int? = null,
    val score: Int? = null,
    val scoreV: Int? = null,
    val apps: Map<String, Long> = emptyMap(),
    val hourScreenS: List<Long>? = null,
)
