package com.beltavex.app.core

/**
 * One rule:
 *   - packages: the apps it applies to.
 *   - viewIds, tabLabels, fullScreenIdHints: the UI to block.
 *   - blockWholeApp: true → the whole app is always blocked.
 *   - defaultOn: whether the rule is on by default.
 */
data class ConfigRule(
    val key: String,
    val title: String,
    val subtitle: String = "",
    val packages: List<String>,
    val viewIds: List<String> = emptyList(),
    val tabLabels: List<String> = emptyList(),
    val fullScreenIdHints: List<String> = emptyList(),
    val blockWholeApp: Boolean = false,
    val defaultOn: Boolean = true,
)
