package com.beltavex.app.core

/**
 * Effective configuration; keys without an explicit default fall back to
 * whether [BundledConfig] knows the rule.
 */
data class MergedConfig(
    val version: Int,
    val tester: Boolean,
    val rules: List<ConfigRule>,
    /** rule key → default-on. */
    val defaults: Map<String, Boolean>,
    /** Browser apps, looked up by package. */
    val browsers: List<BrowserEntry>,
    val trackedApps: Set<String>,
    val socialSites: Map<String, String>,
    val adultDomains: Set<String>,
    val adultKeywords: Set<String>,
    val adultAllowed: List<String>,
    val categories: Map<String, String>,
    val ignoreApps: Set<String>,
    val openGapS: Int,
    val dropped: Int,
) {
    /**
     * An explicit default wins, even when false; without one, a key is on only if it is a bundled
     * rule key.
     */
    fun defaultOn(key: String): Boolean = defaults[key] ?: (key in BundledConfig.ruleKeys)
    fun isBundled(key: String): Boolean = key in BundledConfig.ruleKeys
    /**
     * A null package matches nothing; every rule listing the package is returned, in list order.
     */
    fun rulesFor(pkg: String?): List<ConfigRule> =
        if (pkg == null) emptyList() else rules.filter { pkg in it.packages }
    fun browserFor(pkg: String?): BrowserEntry? =
        if (pkg == null) null else browsers.firstOrNull { it.pkg == pkg }
}
