package com.beltavex.app.core

/**
 * The remote config overrides the bundled config key by key; the bundled config is the fallback.
 *
 * Pure functions; nothing here touches the Android framework.
 */
object ConfigMerge {

    /** The bundled config alone, without any remote config. */
    fun bundled(neverPause: Set<String> = emptySet()): MergedConfig =
        merge(remote = null, tester = false, isBrowser = { false }, neverPause = neverPause)

    fun load(
        text: String?,
        versionCode: Int,
        tester: Boolean,
        isBrowser: (String) -> Boolean,
        neverPause: Set<String>,
    ): MergedConfig {
        val remote = text?.let { ConfigParser.parse(it, versionCode).config }
        // Tester mode applies only when a remote config actually parsed; with no text or a
        // rejected parse, only the bundled config is used.
        return merge(remote, tester = remote != null && tester, isBrowser, neverPause)
    }

    fun merge(
        remote: RemoteConfig?,
        tester: Boolean,
        isBrowser: (String) -> Boolean,
        neverPause: Set<String>,
    ): MergedConfig {
        // Number of excluded items.
        var excluded = 0

        // ── ignore (exclusion list) ──────────────────────────────────
        val ignore = BundledConfig.ignoreApps.toMutableSet()
        remote?.ignoreAdd?.let(ignore::addAll)
        // Each ignore entry on the deny list or in neverPause is dropped and counted once in
        // excluded.
        val ignoreFinal = ignore.filterTo(mutableSetOf()) { isAllowed(it, neverPause, onExcluded = { excluded++ }) }

        // ── rules (remote replaces whole rules by key) ───────────────
        val rulesByKey = mutableMapOf<String, ConfigRule>()
        for (builtin in BundledConfig.rules) rulesByKey[builtin.key] = builtin
        // A remote rule replaces the bundled one with the same key but keeps its position in
        // iteration order.
        remote?.rules?.forEach { rulesByKey[it.key] = it }          // same key: whole rule replaced
        // Disabling runs after replacement, so a key that is both sent and disabled ends up
        // removed.
        remote?.disabledRules?.forEach { rulesByKey.remove(it) }    // remote can disable any rule

        val rules = mutableListOf<ConfigRule>()
        val defaults = mutableMapOf<String, Boolean>()
        for (rule in rulesByKey.values) {
            val packages = rule.packages.filter {
                // The && short-circuits, so each dropped package adds exactly one to excluded.
                // Ignored apps never stay in a rule.
                isAllowed(it, neverPause, onExcluded = { excluded++ }) &&
                    isCountable(it, ignoreFinal, onExcluded = { excluded++ })
            }
            // An emptied rule counts once more. For example, two denied packages add 3 to
            // excluded.
            if (packages.isEmpty()) { excluded++; continue }

            // Whole-app blocking: kept only if every package is in the bundled wholeApp list for
            // this key.
            var wholeApp = rule.blockWholeApp
            if (wholeApp) {
                val allowedPkgs = BundledConfig.wholeApp[rule.key]
                // Remote cannot widen whole-app blocking. The rule stays but is downgraded to
                // false.
                if (allowedPkgs == null || packages.any { it !in allowedPkgs }) {
                    wholeApp = false
                    excluded++
                }
            }

            rules += rule.copy(packages = packages, blockWholeApp = wholeApp)
            // A key the bundled config has keeps the rule's own defaultOn; any other key is always
            // off by default.
            defaults[rule.key] = if (rule.key in BundledConfig.ruleKeys) rule.defaultOn else false
        }

        // ── browsers (bundled as base; remote only if isBrowser passes) ──
        val browsersByPkg = mutableMapOf<String, BrowserEntry>()
        for (b in BundledConfig.browsers) browsersByPkg[b.pkg] = b
        // Rejected remote browsers are dropped silently and not counted.
        remote?.browsers?.forEach { if (isBrowser(it.pkg)) browsersByPkg[it.pkg] = it }
        val browsers = browsersByPkg.values.filter { isAllowed(it.pkg, neverPause, onExcluded = { excluded++ }) }

        // ── tracked (bundled + added - removed) ──────────────────────
        val tracked = BundledConfig.trackedApps.keys.toMutableSet()
        remote?.trackedAdd?.let(tracked::addAll)
        // Removal runs after addition, so removal wins.
        remote?.trackedRemove?.toSet()?.let(tracked::removeAll)
        val trackedFinal = tracked.filterTo(mutableSetOf()) { isAllowed(it, neverPause, onExcluded = { excluded++ }) }

        // ── social / adult / categories ──────────────────────────────
        val social = BundledConfig.socialSites.toMutableMap()
        // getOrPut keeps the bundled value for known domains. A new domain maps to itself.
        remote?.socialAdd?.forEach { d -> social.getOrPut(d) { d } }
        remote?.socialRemove?.forEach { social.remove(it) }

        // Adult lists only grow. Remote has no way to remove entries.
        val adultDomains = BundledConfig.adultDomains.toMutableSet()
        remote?.adultDomainsAdd?.let(adultDomains::addAll)
        val adultKeywords = BundledConfig.adultKeywords.toMutableSet()
        remote?.adultKeywordsAdd?.let(adultKeywords::addAll)

        val categories = mutableMapOf<String, String>()
        remote?.categories?.forEach { (pkg, cat) ->
            if (isAllowed(pkg, neverPause, onExcluded = { excluded++ })) categories[pkg] = cat
        }

        return MergedConfig(
            version = remote?.version ?: 0,
            tester = tester && remote != null,
            rules = rules,
            defaults = defaults,
            browsers = browsers,
            categories = categories,
            ignoreApps = ignoreFinal,
            trackedApps = trackedFinal,
            socialSites = social,
            adultDomains = adultDomains,
            adultKeywords = adultKeywords,
            adultAllowed = BundledConfig.adultAllowed,
            openGapS = remote?.openGapS ?: BundledConfig.OPEN_GAP_S,
            dropped = excluded,
        )
    }

    /**
     * Category precedence: user > remote > system.
     */
    fun category(system: String?, remote: String?, user: String?): String? =
        user ?: remote ?: system

    private fun isAllowed(pkg: String, neverPause: Set<String>, onExcluded: () -> Unit): Boolean {
        if (pkg in DenyList.packages || pkg in neverPause) { onExcluded(); return false }
        return true
    }

    private fun isCountable(pkg: String, ignore: Set<String>, onExcluded: () -> Unit): Boolean {
        return if (pkg in ignore) { onExcluded(); false } else true
    }
}
