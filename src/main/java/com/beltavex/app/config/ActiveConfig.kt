package com.beltavex.app.config

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.os.SystemClock
import android.view.accessibility.AccessibilityNodeInfo
import com.beltavex.app.AppRule
import com.beltavex.app.BuildConfig
import com.beltavex.app.R
import com.beltavex.app.account.Account
import com.beltavex.app.core.BundledConfig
import com.beltavex.app.core.ConfigMerge
import com.beltavex.app.core.ConfigParser
import com.beltavex.app.core.MergedConfig
import com.beltavex.app.core.RemoteConfig
import com.beltavex.app.core.SiteMatch
import com.beltavex.app.data.Db
import com.beltavex.app.enforce.NeverPause
import com.beltavex.app.usage.AppCatalog
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The live config the app enforces:
 *  - [rulesFor] -- block rules that match a foreground package
 *  - [Snapshot.isBrowser] / [Snapshot.readUrl] -- reading the URL bar of known browsers
 *  - [Snapshot.isAdult], [Snapshot.socialAppFor], [Snapshot.datingAppFor] -- site matching
 *
 * Per-rule on/off switches are read live from shared prefs. The snapshot is the
 * config cached in the db merged with the bundled copy, or, until the first build,
 * the bundled copy alone ([bundled]).
 *
 * Building reads the db, so on the main thread it runs in the background
 * ([loadAsync], which returns at once); [load] builds on the calling thread and
 * is meant for callers already off the main thread.
 */
object ActiveConfig {
    /** Prefix of the per-rule on/off switch keys in shared prefs. */
    private const val SWITCH_PREFIX = "enabled_"

    /**
     * The keys whose switch was seeded OFF because the rule defaults off, kept so
     * the seeded switch can be removed again once the rule defaults on.
     */
    const val DEFAULT_OFF_KEYS = "rules_default_off"

    /** What the service needs from a config snapshot. */
    interface Snapshot {
        fun rulesFor(pkg: String?): List<AppRule>
        fun isBrowser(pkg: String?): Boolean
        fun readUrl(root: AccessibilityNodeInfo): String?
        fun isAdult(url: String): Boolean
        /** The dating app a URL's site belongs to, or null; matched against
         *  [BundledConfig]'s dating sites. */
        fun datingAppFor(url: String): String?

        /** The social app a URL's site belongs to, or null. */
        fun socialAppFor(url: String): String?

        /** The category of an app package, or null. */
        fun categoryFor(pkg: String): String?

        /** Whether the rule is on by default. */
        fun defaultOn(key: String): Boolean

        /** Whether [key] is a bundled rule. */
        fun isBundled(key: String): Boolean

        /** The user's live on/off for a rule, falling back to its default
         *  when no switch is stored. */
        fun isOn(key: String): Boolean
        val version: Int
        val tester: Boolean
        val rules: List<AppRule>
        val trackedApps: Set<String>
        val trackedNames: Map<String, String>
        val adultDomains: List<String>
        /** Packages to ignore -- see [MergedConfig.ignoreApps]. */
        val ignoreApps: Set<String>
        val openGapS: Int

        /** Number of rules dropped by the merge. */
        val dropped: Int
    }

    /** A snapshot of one [MergedConfig]; the lookups are precomputed at
     *  construction. */
    private class Merged(
        private val config: MergedConfig,
    ) : Snapshot {
        override val version = config.version
        override val tester = config.tester
        // Client AppRule for each merged rule.
        override val rules = config.rules.map {
            AppRule(it.key, it.title, it.subtitle, it.packages, it.viewIds, it.tabLabels,
                it.fullScreenIdHints, it.blockWholeApp)
        }
        override val trackedApps = config.trackedApps
        /**
         * Falls back to the package name when the bundled config has no display name.
         */
        override val trackedNames = trackedApps.associateWith { BundledConfig.trackedApps[it] ?: it }
        override val adultDomains = config.adultDomains.toList()
        override val ignoreApps = config.ignoreApps
        override val openGapS = config.openGapS
        override val dropped = config.dropped

        /**
         * A package listed in several rules maps to all of them, in rule order.
         */
        private val byPackage = rules.flatMap { r -> r.packages.map { it to r } }
            .groupBy({ it.first }, { it.second })
        // Browsers resolved to package -> URL bar view ids once per build.
        private val urlBars = config.browsers.associate { it.pkg to it.urlBarIds }
        private val adult = config.adultDomains
        private val keywords = config.adultKeywords.toList()
        private val allowed = config.adultAllowed
        private val social = config.socialSites.entries.map { it.key to it.value }

        /**
         * A null or unmatched package gets an empty list, never null.
         */
        override fun rulesFor(pkg: String?): List<AppRule> =
            if (pkg == null) emptyList() else byPackage[pkg] ?: emptyList()

        override fun defaultOn(key: String) = config.defaultOn(key)
        override fun isBundled(key: String) = config.isBundled(key)

        // A stored switch wins; otherwise the rule's default.
        override fun isOn(key: String) = switchOf(key) ?: defaultOn(key)

        override fun isBrowser(pkg: String?) = pkg != null && urlBars.containsKey(pkg)
        override fun readUrl(root: AccessibilityNodeInfo): String? {
            // Only the URL bar ids of the root's own package are searched; ids are tried in listed
            // order.
            val pkg = root.packageName?.toString() ?: return null
            val ids = urlBars[pkg] ?: return null
            return ids.asSequence()
                // Take the first node text that is non-blank.
                .mapNotNull { id ->
                    root.findAccessibilityNodeInfosByViewId(id)
                        .firstNotNullOfOrNull { it.text?.toString()?.takeIf(String::isNotBlank) }
                }
                .firstOrNull()
        }
        // Adult check against the merged domain, keyword and allowed lists.
        override fun isAdult(url: String): Boolean {
            val lower = url.lowercase().trim()
            val host = lower
                .removePrefix("https://").removePrefix("http://").removePrefix("www.")
                .substringBefore('/').substringBefore('?').substringBefore(' ')
            if (matchesDomain(host, adult)) return true
            // Hyphens join words ("movie-sex") -- collapse them with the other
            // separators so an evasive spelling can't dodge the keyword net.
            val words = lower.replace("%20", " ").replace(SEPARATORS, " ")
            // Keywords with a space are matched against the separator-normalised text. Single
            // words are matched anywhere in the lowercased URL, unless an allowed phrase that
            // contains the keyword is also present.
            return keywords.any { keyword ->
                if (' ' in keyword) words.contains(keyword)
                else lower.contains(keyword) &&
                    allowed.none { a -> a.contains(keyword) && words.contains(a) }
            }
        }
        override fun datingAppFor(url: String) =
            SiteMatch.siteFor(url, BundledConfig.datingSites)
        override fun socialAppFor(url: String): String? {
            // Bare host: a site matches its host or any subdomain, never a mere
            // substring (that would flag "not-reddit.com").
            val host = url.lowercase().trim().removePrefix("https://").removePrefix("http://")
                .substringBefore('/').substringBefore('?').substringBefore(' ')
            return social.firstOrNull { (site, _) ->
                host == site || host.endsWith(".$site")
            }?.second
        }
        override fun categoryFor(pkg: String) = config.categories[pkg]
    }

    private val loading = AtomicBoolean(false)
    private val buildLock = Any()

    @Volatile private var loaded = false
    @Volatile private var switches: SharedPreferences? = null

    /** [SystemClock.elapsedRealtime] of the last failed build; 0 if the last build
     *  did not fail. Gives background loads a retry window ([RETRY_MS]) so a
     *  persistently failing build cannot turn every foreground read into a fresh
     *  DB opening. */
    @Volatile private var failedElapsed = 0L

    /**
     * Built once at object initialisation, and returned by bundled() independent of any db build.
     */
    private val bundledSnapshot: Snapshot = Merged(ConfigMerge.bundled())

    @Volatile private var snapshot: Snapshot = bundledSnapshot

    /** How long after a failed build [loadAsync] does not try again. */
    private const val RETRY_MS = 10_000L

    /**
     * The current snapshot, building it first if not loaded yet: in the background
     * on the main thread (see [loadAsync]), otherwise on the calling thread.
     */
    fun current(context: Context): Snapshot {
        attach(context)
        if (!loaded) {
            // The main thread never waits. It gets the current snapshot, which is the bundled one
            // until the background build finishes.
            if (Looper.getMainLooper().isCurrentThread) loadAsync(context)
            else load(context)
        }
        return snapshot
    }

    fun current(): Snapshot = snapshot

    /** The snapshot of the bundled config alone. */
    fun bundled(): Snapshot = bundledSnapshot

    /**
     * Uses current() without a context, so this never starts a build.
     */
    fun rulesFor(pkg: String?): List<AppRule> = current().rulesFor(pkg)

    /**
     * Build the snapshot from the cached config on the calling thread. A no-op
     * once loaded (use [reload] to rebuild). A failure arms the retry window.
     */
    fun load(context: Context) {
        attach(context)
        if (loaded) return
        try {
            val app = context.applicationContext
            // The db is opened outside the lock so a slow or failing open never holds buildLock.
            // Loaded is checked again under the lock, so when two loads race only one builds, and
            // Account.changed runs only for the call that built.
            if (openThenBuild(buildLock, { openDb(app) }) { !loaded && build(app) }) {
                Account.changed(app)
            }
        } catch (e: Exception) {
            // Load itself ignores the retry window; only loadAsync honours it. Loaded stays false,
            // so the next off-main current() tries again.
            failedElapsed = SystemClock.elapsedRealtime()
            // A swallowed interrupt must not leave this thread with its flag down.
            if (e is InterruptedException) Thread.currentThread().interrupt()
        }
    }

    /**
     * Open the db and only then run [build] under [lock]. Returns false if the
     * open fails, otherwise whatever [build] returns.
     */
    internal fun openThenBuild(
        lock: Any,
        open: () -> Boolean,
        build: () -> Boolean,
    ): Boolean = open() && synchronized(lock) { build() }

    private fun openDb(app: Context): Boolean = try {
        Db.get(app)
        true
    } catch (e: RuntimeException) {
        failedElapsed = SystemClock.elapsedRealtime()
        false
    }

    /**
     * A single thread runs background builds one at a time. As a daemon thread it does not keep
     * the process alive.
     */
    private val executor: ExecutorService by lazy {
        Executors.newSingleThreadExecutor { r ->
            Thread(r, "noscroll-config").apply { isDaemon = true }
        }
    }

    /**
     * Build the config on a background thread and return immediately.
     * No-op once loaded, while a build is already in flight, or within
     * [RETRY_MS] of a failed build.
     */
    fun loadAsync(context: Context) {
        attach(context)
        if (loaded) return
        // A recent failed build gets a cooldown: otherwise every foreground
        // read would re-enter here and stack the executor with broken opens.
        val failed = failedElapsed
        // Uses elapsedRealtime, which is unaffected by wall-clock changes. Example: a failure at
        // 5000 ms checked at 12000 ms gives 7000 < 10000, so it is skipped.
        if (failed != 0L && SystemClock.elapsedRealtime() - failed < RETRY_MS) return
        // Only one background build is queued at a time. The latch is cleared in the task's
        // finally, or below if the executor rejects the task.
        if (!loading.compareAndSet(false, true)) return
        try {
            val app = context.applicationContext
            executor.execute {
                try { load(app) } finally { loading.set(false) }
            }
        } catch (_: RuntimeException) {
            // Clear the latch so a later load can run.
            loading.set(false)
        }
    }

    /** Rebuild the snapshot from the cached config. */
    fun reload(context: Context) {
        val app = context.applicationContext
        attach(app)
        // Unlike load, this rebuilds even when already loaded; a failed open or build leaves the
        // old snapshot in place.
        openThenBuild(buildLock, { openDb(app) }) { build(app) }
    }

    private fun attach(context: Context) {
        // Idempotent and getSharedPreferences is thread-safe, so no lock is needed.
        if (switches != null) return
        try {
            switches = context.applicationContext
                .getSharedPreferences("noscroll", Context.MODE_PRIVATE)
        } catch (_: RuntimeException) {
        }
    }

    /** The live on/off for a key, or null when no switch is stored. */
    private fun switchOf(key: String): Boolean? =
        switches?.let { stored(it, key) }

    /** The label for the config version: built-in for version 0 or lower,
     *  test versions marked as such. */
    fun versionLabel(
        context: Context,
        config: Snapshot = current(context),
    ): String = when {
        // Version 0 or lower counts as built-in even when tester is set.
        config.version <= 0 -> context.getString(R.string.sync_rules_built_in)
        config.tester -> context.getString(R.string.sync_rules_version_test, config.version)
        else -> context.getString(R.string.sync_rules_version, config.version)
    }

    private fun build(app: Context): Boolean {
        val prefs = try {
            app.getSharedPreferences("noscroll", Context.MODE_PRIVATE)
        } catch (_: RuntimeException) { null }
        // A build refreshes the switches handle even if attach stored one earlier.
        if (prefs != null) switches = prefs
        val row = try {
            Db.get(app).read { con ->
                ConfigCache.read(con)
            }
        } catch (e: RuntimeException) {
            // Arm the retry window so background loads don't reopen the broken
            // db on every foreground read.
            failedElapsed = SystemClock.elapsedRealtime()
            return false
        }
        // A missing cache row yields null, which is passed to the merge as it stands.
        val remote: RemoteConfig? = if (row == null) null else ConfigParser.parse(row.body, BuildConfig.VERSION_CODE).config
        // The user's never-pause apps, or the fixed set if they can't be read.
        val userApps = try {
            NeverPause.packages(app)
        } catch (_: RuntimeException) { NeverPause.FIXED }
        val merged = ConfigMerge.merge(
            remote,
            row != null && row.tester,
            { pkg -> try { AppCatalog.isBrowser(app, pkg) } catch (_: RuntimeException) { false } },
            userApps,
        )
        if (prefs != null) {
            // A failure seeding the defaults does not fail the build.
            try { writeDefaults(prefs, merged) } catch (_: RuntimeException) {}
        }
        // The snapshot is published before loaded is set (both volatile), so a thread that sees
        // loaded true also sees the new snapshot.
        snapshot = Merged(merged)
        loaded = true
        // A successful build closes the retry window.
        failedElapsed = 0L
        return true
    }

    /**
     * Seed an OFF switch for every rule that defaults off and has no switch yet,
     * and remove seeded switches again for rules that now default on.
     */
    private fun writeDefaults(prefs: SharedPreferences, merged: MergedConfig) {
        // Copied because the set returned by getStringSet must not be modified.
        val off = prefs.getStringSet(DEFAULT_OFF_KEYS, null)?.toHashSet() ?: HashSet()
        val ruleKeys = merged.rules.mapTo(LinkedHashSet()) { it.key }
        val edit = prefs.edit()
        var changed = false
        // Iterates over a copy because off is changed inside the loop.
        for (key in off.toList()) {
            // The switch is no longer off (turned on or cleared): stop tracking it.
            if (stored(prefs, key) != false) {
                off.remove(key)
                changed = true
                continue
            }
            // Still off as seeded, but the rule now defaults on: drop the seed.
            if (ruleKeys.contains(key) && merged.defaultOn(key)) {
                edit.remove(SWITCH_PREFIX + key)
                off.remove(key)
                changed = true
            }
        }
        for (key in ruleKeys) {
            // Example: a rule "x" that defaults off with no "enabled_x" gets enabled_x=false, and
            // "x" is added to the off set.
            if (merged.defaultOn(key)) continue // never written = default on
            if (prefs.contains(SWITCH_PREFIX + key)) continue
            edit.putBoolean(SWITCH_PREFIX + key, false)
            off.add(key)
            changed = true
        }
        // Nothing is written unless something changed; apply() commits asynchronously.
        if (changed) { edit.putStringSet(DEFAULT_OFF_KEYS, off); edit.apply() }
    }

    /** The stored switch for a key, or null when none is stored or it isn't a
     *  boolean. */
    private fun stored(prefs: SharedPreferences, key: String): Boolean? {
        val name = SWITCH_PREFIX + key
        return try {
            // The default is never used because contains() was checked first. A value stored under
            // another type throws ClassCastException, which maps to null.
            if (prefs.contains(name)) prefs.getBoolean(name, true) else null
        } catch (_: ClassCastException) {
            null
        }
    }

    /** Whether `host` (or any parent domain of it) is in [domains]. */
    private fun matchesDomain(host: String, domains: Set<String>): Boolean {
        if (host in domains) return true
        // Walk up the parent domains: "a.b.com" -> "b.com" -> "com".
        var dot = host.indexOf('.')
        // Example: "a.b.com" checks "a.b.com", then "b.com", then "com".
        while (dot >= 0) {
            if (host.substring(dot + 1) in domains) return true
            dot = host.indexOf('.', dot + 1)
        }
        return false
    }

    /** Separators treated as word breaks when matching adult keywords. */
    private val SEPARATORS = Regex("[+_\\-./?=&#:]+")
}
