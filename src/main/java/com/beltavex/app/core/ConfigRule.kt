package com.beltavex.app.core

/**
 * 一條規則：
 *   - packages：適用的 app。
 *   - viewIds、tabLabels、fullScreenIdHints：要攔的 UI。
 *   - blockWholeApp：true → 整個 app 一律攔截。
 *   - defaultOn：預設開關。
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
