package com.beltavex.app.core

/** Remote config payload. */
data class RemoteConfig(
    val version: Int,
    val minApp: Long?,
    val rules: List<ConfigRule>,
    val disabledRules: List<String>,
    val browsers: List<BrowserEntry>,
    val trackedAdd: List<String>,
    val trackedRemove: List<String>,
    val socialAdd: List<String>,
    val socialRemove: List<String>,
    val adultDomainsAdd: List<String>,
    val adultKeywordsAdd: List<String>,
    val categories: Map<String, String>,
    val ignoreAdd: List<String>,
    val openGapS: Int?,
)
