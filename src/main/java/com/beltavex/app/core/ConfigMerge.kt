package com.beltavex.app.core

/**
 * 遠端設定依 key 覆蓋內建設定，內建作為備援。
 *
 * 純函式，不碰 Android framework。
 */
object ConfigMerge {

    /** 純內建設定，不含遠端。 */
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
        // 被排除的項目數。
        var excluded = 0

        // ── ignore（黑名單）────────────────────────────────────────────
        val ignore = BundledConfig.ignoreApps.toMutableSet()
        remote?.ignoreAdd?.let(ignore::addAll)
        // Each ignore entry on the deny list or in neverPause is dropped and counted once in
        // excluded.
        val ignoreFinal = ignore.filterTo(mutableSetOf()) { isAllowed(it, neverPause, onExcluded = { excluded++ }) }

        // ── rules（遠端依 key 整條覆蓋）────────────────────────────────
        val rulesByKey = mutableMapOf<String, ConfigRule>()
        for (builtin in BundledConfig.rules) rulesByKey[builtin.key] = builtin
        // A remote rule replaces the bundled one with the same key but keeps its position in
        // iteration order.
        remote?.rules?.forEach { rulesByKey[it.key] = it }          // 同 key 整條替換
        // Disabling runs after replacement, so a key that is both sent and disabled ends up
        // removed.
        remote?.disabledRules?.forEach { rulesByKey.remove(it) }    // 遠端可關掉任何規則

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

            // 整個 app 封鎖：只有所有套件都在內建 wholeApp 清單裡才保留。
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
            // 內建有的 key 採用規則自己的 defaultOn；內建沒有的 key 一律預設關閉。
            defaults[rule.key] = if (rule.key in BundledConfig.ruleKeys) rule.defaultOn else false
        }

        // ── browsers（內建為底；遠端只收 isBrowser 通過的）───────────────
        val browsersByPkg = mutableMapOf<String, BrowserEntry>()
        for (b in BundledConfig.browsers) browsersByPkg[b.pkg] = b
        // Rejected remote browsers are dropped silently and not counted.
        remote?.browsers?.forEach { if (isBrowser(it.pkg)) browsersByPkg[it.pkg] = it }
        val browsers = browsersByPkg.values.filter { isAllowed(it.pkg, neverPause, onExcluded = { excluded++ }) }

        // ── tracked（內建+新增-移除）────────────────────────────────────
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
     * 分類的優先順序：使用者 > 遠端 > 系統。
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
