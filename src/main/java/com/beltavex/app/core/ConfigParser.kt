package com.beltavex.app.core

import org.json.JSONObject

/**
 * The remote-config validator.
 *
 * Precisely —
 *  - a file over 256 KB, not JSON, `schema` != 1, `version` outside 1..1e9,
 *    or `minApp` above this build REJECTS the whole file;
 *  - a single bad field or rule, or one whose `packages` hit the deny list,
 *    is DROPPED (recorded) and the rest survives — EXCEPT `blockWholeApp`,
 *    which downgrades itself (the rule is kept, the error recorded) when the
 *    key is not a bundled whole-app rule or its packages are not all in that
 *    bundled set;
 *  - a list over its per-field limit rejects the file (LIMIT) rather than
 *    being truncated;
 *  - a repeated rule key rejects the file (DUPLICATE_KEY);
 *  - more than 10% of items dropped rejects the whole file.
 */
object ConfigParser {

    /**
     * 262,144 bytes.
     */
    const val MAX_BYTES = 256 * 1024

    private const val MAX_RULES = 100
    private const val MAX_PACKAGE_LIST = 300
    private const val MAX_SITES = 300
    private const val MAX_ADULT_DOMAINS = 5000
    private const val MAX_ADULT_KEYWORDS = 200
    private const val MAX_CATEGORIES = 500
    private const val MAX_BROWSERS = 50
    private const val MAX_IGNORE = 50
    private const val MAX_DISABLED = 100

    /** Most packages one rule may name. */
    const val MAX_RULE_PACKAGES = 30

    /** Allowed category values. */
    val CATEGORIES: Set<String> = setOf(
        "social", "video", "games", "messaging", "browser", "productivity", "other",
    )

    private val RULE_KEY = Regex("^[a-z0-9_.-]{1,40}$")
    /**
     * At least two dot-separated segments, each starting with a letter, for example "com.example".
     */
    private val PACKAGE = Regex("^[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z][a-zA-Z0-9_]*)+$")
    /**
     * The "pkg:id/" prefix is optional here but required in URL_BAR_ID.
     */
    private val VIEW_ID = Regex("^([a-zA-Z0-9_.]+:id/)?[a-zA-Z0-9_]{1,100}$")
    private val URL_BAR_ID = Regex("^[a-zA-Z0-9_.]+:id/[a-zA-Z0-9_]+$")
    private val HINT = Regex("^[a-z0-9_]{2,40}$")
    /**
     * The lookahead caps the whole name at 253 chars. Labels are 1..63 chars, at least one dot is
     * required, and the last label is 2..63 letters. Uppercase never matches.
     */
    private val DOMAIN = Regex("^(?=.{1,253}$)([a-z0-9-]{1,63}\\.)+[a-z]{2,63}$")
    // A keyword may contain spaces and hyphens ("dark web"), but never a dot,
    // slash or control character.
    private val KEYWORD = Regex("^[a-z0-9 -]{3,40}$")

    /** A syntactically valid package (the only grammar ConfigParser accepts for one). */
    fun isPackage(s: String?): Boolean = s != null && s.length <= 150 && PACKAGE.matches(s)

    /** A syntactically valid rule key. */
    fun isRuleKey(s: String?): Boolean = s != null && RULE_KEY.matches(s)

    /** A lowercase domain name with a letter-only top-level label. */
    fun isDomain(s: String?): Boolean = s != null && DOMAIN.matches(s)

    /** [versionCode] of the running build, for the minApp gate. */
    fun parse(bytes: ByteArray, versionCode: Int): ConfigParse {
        if (bytes.size > MAX_BYTES) return rejected(ConfigReject.TOO_LARGE)
        // Decoding replaces malformed bytes with U+FFFD, which takes three UTF-8 bytes, so the
        // text-level recheck can still reject input that passed here.
        return parse(String(bytes, Charsets.UTF_8), versionCode)
    }

    fun parse(text: String, versionCode: Int): ConfigParse {
        // Char length can undercount the UTF-8 bytes, so recheck.
        if (text.length > MAX_BYTES || text.toByteArray(Charsets.UTF_8).size > MAX_BYTES) {
            return rejected(ConfigReject.TOO_LARGE)
        }
        val json = ApiJson.parse(text) ?: return rejected(ConfigReject.NOT_JSON)
        return parseDocument(json.raw, versionCode)
    }

    fun parseDocument(doc: JSONObject, versionCode: Int): ConfigParse {
        val o = ApiJson(doc)

        if (o.int("schema") != 1) return rejected(ConfigReject.SCHEMA)
        val version = o.int("version")?.takeIf { it in 1..1_000_000_000 }
            ?: return rejected(ConfigReject.VERSION)
        var minApp: Long? = null
        // Absent or null minApp means no gate. A present non-integer value rejects the file just
        // like one above versionCode.
        if (o.has("minApp") && !o.isNull("minApp")) {
            minApp = o.long("minApp") ?: return rejected(ConfigReject.MIN_APP)
            if (minApp > versionCode) return rejected(ConfigReject.MIN_APP)
        }

        val ctx = Ctx()

        // Every section is parsed before any global check, so errors, items and bad cover the
        // whole document even when a limit has already tripped.
        val rules = parseRules(o, ctx)
        val disabledRules = stringList(o, "disabledRules", "disabledRules", MAX_DISABLED, ctx) {
            isRuleKey(it)
        }
        val browsers = parseBrowsers(o, ctx)

        val tracked = section(o, "trackedApps", ctx)
        val trackedAdd = stringList(tracked, "add", "trackedApps.add", MAX_PACKAGE_LIST, ctx) {
            // Deny-listed packages cannot be added, yet trackedRemove below accepts them.
            isPackage(it) && it !in DenyList.packages
        }
        val trackedRemove = stringList(tracked, "remove", "trackedApps.remove", MAX_PACKAGE_LIST, ctx) {
            isPackage(it)
        }
        val sites = section(o, "socialSites", ctx)
        val sitesAdd = stringList(sites, "add", "socialSites.add", MAX_SITES, ctx) {
            isDomain(it)
        }
        val sitesRemove = stringList(sites, "remove", "socialSites.remove", MAX_SITES, ctx) {
            isDomain(it)
        }

        val adult = section(o, "adult", ctx)
        val adultDomains = stringList(
            section(adult, "domains", ctx, "adult.domains"),
            "add", "adult.domains.add", MAX_ADULT_DOMAINS, ctx,
        ) { isDomain(it) }
        val adultKeywords = stringList(
            section(adult, "keywords", ctx, "adult.keywords"),
            "add", "adult.keywords.add", MAX_ADULT_KEYWORDS, ctx,
        ) { KEYWORD.matches(it) }

        val categories = parseCategories(o, ctx)
        val ignoreAdd = stringList(section(o, "ignoreApps", ctx), "add", "ignoreApps.add", MAX_IGNORE, ctx) {
            isPackage(it)
        }

        val openGapS = parseOpenGap(o, ctx)

        // Global limits reject the whole file rather than truncate it.
        ctx.limit?.let { return ConfigParse(null, ctx.errors, ctx.items, ctx.bad, it) }
        if (ctx.duplicateKey) {
            return ConfigParse(null, ctx.errors, ctx.items, ctx.bad, ConfigReject.DUPLICATE_KEY)
        }
        // Strictly more than 10% bad rejects: 100 items with 10 bad is kept, and 100 with 11 is
        // rejected. With no items at all, 0 > 0 is false and the file passes.
        if (ctx.bad * 10 > ctx.items) {
            return ConfigParse(null, ctx.errors, ctx.items, ctx.bad, ConfigReject.TOO_MANY_BAD)
        }

        val config = RemoteConfig(
            version = version,
            minApp = minApp,
            rules = rules,
            disabledRules = disabledRules,
            browsers = browsers,
            trackedAdd = trackedAdd,
            trackedRemove = trackedRemove,
            socialAdd = sitesAdd,
            socialRemove = sitesRemove,
            adultDomainsAdd = adultDomains,
            adultKeywordsAdd = adultKeywords,
            categories = categories,
            ignoreAdd = ignoreAdd,
            openGapS = openGapS,
        )
        return ConfigParse(config, ctx.errors, ctx.items, ctx.bad, null)
    }

    /**
     * An early rejection carries no per-item errors and zero counts.
     */
    private fun rejected(reason: ConfigReject) =
        ConfigParse(null, emptyList(), 0, 0, reason)

    private class Ctx {
        val errors = ArrayList<String>()
        var items = 0
        var bad = 0
        var limit: ConfigReject? = null
        var duplicateKey = false

        // A field of the wrong type counts as both one item and one bad item, so it weighs like a
        // single bad entry in the 10% rule.
        fun badItem(path: String) {
            items++
            bad++
            errors.add(path)
        }
    }

    private fun present(o: ApiJson?, key: String): Boolean = o != null && o.has(key) && !o.isNull(key)

    /** Present-but-not-an-object is an item error, like a bad entry. */
    private fun section(parent: ApiJson?, key: String, c: Ctx, path: String = key): ApiJson? {
        // Absent or JSON-null means no section and no error, so every list beneath it comes back
        // empty.
        if (!present(parent, key)) return null
        return parent!!.obj(key) ?: run {
            c.badItem(path)
            null
        }
    }

    /**
     * A field that is present but not an array is an item error; one over
     * the global [max] trips the file-level LIMIT rejection instead of the
     * 10% rule.
     */
    private fun stringList(
        parent: ApiJson?, key: String, path: String, max: Int, c: Ctx,
        ok: (String) -> Boolean,
    ): List<String> {
        if (!present(parent, key)) return emptyList()
        val arr = parent!!.arr(key) ?: run {
            c.badItem(path)
            return emptyList()
        }
        // An over-long list records its path but adds nothing to items or bad. Only the LIMIT
        // rejection applies.
        if (arr.size > max) {
            c.errors.add(path)
            // The first recorded reason is kept.
            c.limit = c.limit ?: ConfigReject.LIMIT
            return emptyList()
        }
        val out = ArrayList<String>(arr.size)
        for (i in 0 until arr.size) {
            c.items++
            arr.str(i)?.takeIf(ok)?.let { out.add(it) } ?: run {
                c.bad++
                c.errors.add("$path[$i]")
            }
        }
        return out
    }

    private fun parseRules(o: ApiJson, c: Ctx): List<ConfigRule> {
        if (!present(o, "rules")) return emptyList()
        val arr = o.arr("rules") ?: run {
            c.badItem("rules")
            return emptyList()
        }
        if (arr.size > MAX_RULES) {
            c.errors.add("rules")
            c.limit = c.limit ?: ConfigReject.LIMIT
            return emptyList()
        }
        val seen = HashSet<String>() // a repeated key rejects the file
        val out = ArrayList<ConfigRule>()
        for (i in 0 until arr.size) {
            val path = "rules[$i]"
            c.items++
            val r = arr.obj(i) ?: run {
                c.bad++
                c.errors.add(path)
                continue
            }
            // Duplicates are matched on the raw key string before parseRule validates it, so a
            // repeated key rejects the file even when both copies would be dropped. A missing or
            // non-string key is never tracked.
            r.str("key")?.takeIf { !seen.add(it) }?.let { c.duplicateKey = true }
            parseRule(r, path, c)?.let { out.add(it) }
        }
        return out
    }

    private fun parseRule(r: ApiJson, path: String, c: Ctx): ConfigRule? {
        var hasError = false
        fun bad(p: String) { hasError = true; c.errors.add(p) }

        val key = r.str("key")?.takeIf { isRuleKey(it) }.also {
            if (it == null) bad("$path.key")
        }
        val title = r.str("title")?.takeIf { it.length in 1..60 }.also {
            if (it == null) bad("$path.title")
        }
        val subtitle = when {
            // An absent or null subtitle becomes "". Only a wrong type or more than 120 chars is
            // an error.
            !present(r, "subtitle") -> ""
            else -> r.str("subtitle")?.takeIf { it.length <= 120 } ?: run {
                bad("$path.subtitle")
                ""
            }
        }
        val pkgs = ArrayList<String>()
        val pkgArr = r.arr("packages")
        // Packages are required, unlike the optional string lists, and must number 1..30.
        if (pkgArr == null || pkgArr.size !in 1..MAX_RULE_PACKAGES) {
            bad("$path.packages")
        } else {
            for (i in 0 until pkgArr.size) {
                // A deny-listed package is an error that drops the whole rule, not just that
                // package.
                pkgArr.str(i)?.takeIf { isPackage(it) && it !in DenyList.packages }
                    ?.let { pkgs.add(it) } ?: bad("$path.packages[$i]")
            }
        }

        // Unlike stringList, a bad entry here goes through bad(), so it drops the whole rule
        // rather than only that entry.
        val viewIds = optionalStrings(r, "viewIds", "$path.viewIds", 20, ::bad) { VIEW_ID.matches(it) }
        val tabLabels = optionalStrings(r, "tabLabels", "$path.tabLabels", 10, ::bad) {
            it.length in 1..40 && it.none(Char::isISOControl)
        }
        val hints = optionalStrings(r, "fullScreenIdHints", "$path.fullScreenIdHints", 10, ::bad) {
            HINT.matches(it)
        }

        var wholeApp = false
        var downgraded = false
        if (present(r, "blockWholeApp")) {
            val v = r.bool("blockWholeApp")
            when {
                // A non-boolean value is a hard error that drops the rule, not a downgrade.
                v == null -> bad("$path.blockWholeApp")
                v -> {
                    // The flag holds only when the key names a bundled
                    // whole-app rule and every package is in its set;
                    // otherwise it downgrades, recorded but the rule kept.
                    val managed = key?.let { BundledConfig.wholeApp[it] }
                    // An empty or partly rejected package list has already set hasError, so all()
                    // returning true on an empty list cannot confirm a dropped rule.
                    wholeApp = managed != null && pkgs.all { it in managed }
                    if (!wholeApp) {
                        c.errors.add("$path.blockWholeApp")
                        downgraded = true
                    }
                }
                else -> wholeApp = false
            }
        }
        // A rule is on by default unless defaultOn is explicitly false.
        var defaultOn = true
        if (present(r, "defaultOn")) {
            val v = r.bool("defaultOn")
            if (v == null) bad("$path.defaultOn") else defaultOn = v
        }

        // Kept with a downgrade when only the confirmation failed; dropped
        // when the rule itself is unusable.
        if (hasError || downgraded) c.bad++
        return if (hasError || key == null || title == null) null
        else ConfigRule(key, title, subtitle, pkgs, viewIds, tabLabels, hints, wholeApp, defaultOn)
    }

    private fun optionalStrings(
        r: ApiJson, key: String, path: String, max: Int,
        bad: (String) -> Unit, ok: (String) -> Boolean,
    ): List<String> {
        if (!present(r, key)) return emptyList()
        val arr = r.arr(key)
        // Not an array, or over [max], is one error for the whole field.
        if (arr == null || arr.size > max) {
            bad(path)
            return emptyList()
        }
        val out = ArrayList<String>(arr.size)
        for (i in 0 until arr.size) {
            arr.str(i)?.takeIf(ok)?.let { out.add(it) } ?: bad("$path[$i]")
        }
        return out
    }

    private fun parseBrowsers(o: ApiJson, c: Ctx): List<BrowserEntry> {
        if (!present(o, "browsers")) return emptyList()
        val arr = o.arr("browsers") ?: run {
            c.badItem("browsers")
            return emptyList()
        }
        if (arr.size > MAX_BROWSERS) {
            c.errors.add("browsers")
            c.limit = c.limit ?: ConfigReject.LIMIT
            return emptyList()
        }
        val out = ArrayList<BrowserEntry>()
        for (i in 0 until arr.size) {
            val path = "browsers[$i]"
            c.items++
            val b = arr.obj(i) ?: run {
                c.bad++
                c.errors.add(path)
                continue
            }
            var bad = false
            val pkg = b.str("pkg")?.takeIf { isPackage(it) && it !in DenyList.packages }.also {
                if (it == null) { bad = true; c.errors.add("$path.pkg") }
            }
            val ids = ArrayList<String>()
            val idArr = b.arr("urlBarIds")
            // Between 1 and 10 URL-bar ids are required, and any bad id drops the whole browser
            // entry.
            if (idArr == null || idArr.size !in 1..10) {
                bad = true
                c.errors.add("$path.urlBarIds")
            } else {
                for (j in 0 until idArr.size) {
                    idArr.str(j)?.takeIf { URL_BAR_ID.matches(it) }?.let { ids.add(it) } ?: run {
                        bad = true
                        c.errors.add("$path.urlBarIds[$j]")
                    }
                }
            }
            if (!bad && pkg != null) {
                out.add(BrowserEntry(pkg, ids))
            } else {
                c.bad++
            }
        }
        return out
    }

    private fun parseCategories(o: ApiJson, c: Ctx): Map<String, String> {
        val categories = section(o, "categories", c) ?: return emptyMap()
        val keys = categories.keys()
        if (keys.size > MAX_CATEGORIES) {
            c.errors.add("categories")
            c.limit = c.limit ?: ConfigReject.LIMIT
            return emptyMap()
        }
        val out = LinkedHashMap<String, String>()
        for (k in keys) {
            c.items++
            val v = categories.str(k)
            // Keys are package names and values must be one of CATEGORIES. Each pair counts as one
            // item.
            if (k !in DenyList.packages && isPackage(k) && v != null && v in CATEGORIES) {
                out[k] = v
            } else {
                c.bad++
                c.errors.add("categories.$k")
            }
        }
        return out
    }

    private fun parseOpenGap(o: ApiJson, c: Ctx): Int? {
        val tunables = section(o, "tunables", c) ?: return null
        // A missing tunables section or a missing openGapS adds no item. A present value outside
        // 10..600 counts as one bad item.
        if (!present(tunables, "openGapS")) return null
        c.items++
        return tunables.int("openGapS")?.takeIf { it in UsageRollup.MIN_OPEN_GAP_S..UsageRollup.MAX_OPEN_GAP_S } ?: run {
            c.bad++
            c.errors.add("tunables.openGapS")
            null
        }
    }
}
