package com.beltavex.app.usage

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.database.sqlite.SQLiteDatabase
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.provider.Telephony
import android.telecom.TelecomManager
import android.view.inputmethod.InputMethodManager
import com.beltavex.app.R
import com.beltavex.app.config.ActiveConfig
import com.beltavex.app.core.ConfigMerge
import com.beltavex.app.core.NotifRule
import com.beltavex.app.data.PolicyRepo
import com.beltavex.app.data.UsageRepo
import java.util.concurrent.ConcurrentHashMap

/**
 * System knowledge about installed apps: labels, icons, categories and the device's home, IME,
 * dialer, SMS and browser packages, all read from the OS's own component resolution.
 *
 * [defaults] and [lists] are cached for [MAX_AGE_MS]; [excluded] is assembled per analysis so it
 * can include the config's ignores.
 */
object AppCatalog {

  const val MAX_AGE_MS = 60_000L

  const val SOCIAL = "social"
  const val VIDEO = "video"
  const val GAMES = "games"
  const val MESSAGING = "messaging"
  const val BROWSER = "browser"
  const val PRODUCTIVITY = "productivity"
  const val OTHER = "other"
  val CATEGORIES = listOf(SOCIAL, VIDEO, GAMES, MESSAGING, BROWSER, PRODUCTIVITY, OTHER)

  /** Never render in rankings regardless of user rules. */
  val SYSTEM_EXCLUDED = setOf("com.android.systemui", "android")

  class Defaults(val atElapsed: Long,
                 val home: String?,
                 val ime: String?,
                 val dialer: String?,
                 val sms: String?)

  class Lists(val atElapsed: Long,
              val homeApps: Set<String>,
              val imes: Set<String>,
              val browsers: Set<String>)

  /**
   * Each cache is replaced as a whole object. Concurrent callers may both reload it, and the last
   * write wins.
   */
  @Volatile private var defaults: Defaults? = null
  @Volatile private var lists: Lists? = null
  private val labels = ConcurrentHashMap<String, String>()
  private val systemCats = ConcurrentHashMap<String, String>()

  /**
   * An entry is fresh only while its age is in [0, MAX_AGE_MS). With atElapsed 10_000, now 69_999
   * still hits the cache and 70_000 reloads it. A negative age also counts as stale.
   */
  private fun fresh(at: Long, now: Long) = now - at in 0 until MAX_AGE_MS

  fun defaults(context: Context): Defaults {
    val now = SystemClock.elapsedRealtime()
    defaults?.takeIf { fresh(it.atElapsed, now) }?.let { return it }
    return readDefaults(context, now).also { defaults = it }
  }

  fun lists(context: Context): Lists {
    val now = SystemClock.elapsedRealtime()
    lists?.takeIf { fresh(it.atElapsed, now) }?.let { return it }
    return readLists(context, now).also { lists = it }
  }

  /** Drops the cached device defaults and lists; keeps [labels] and the system categories. */
  fun refreshDevice() {
    // Defaults and lists reload on next use. Labels and categories are kept because they do not
    // depend on device role settings.
    defaults = null
    lists = null
  }

  fun invalidate() {
    refreshDevice()
    labels.clear()
    systemCats.clear()
  }

  /** Everything that should not rank, for a single analysis pass. */
  fun excluded(context: Context, config: ActiveConfig.Snapshot = ActiveConfig.current(context)): Set<String> {
    // The device lists come from the cache, but the config's ignores are read on every call. A
    // config change therefore applies immediately.
    val system = lists(context)
    return buildSet {
      addAll(NotifRule.OWN_PACKAGES)
      addAll(SYSTEM_EXCLUDED)
      addAll(system.homeApps)
      addAll(system.imes)
      addAll(config.ignoreApps)
    }
  }

  fun isBrowser(context: Context, pkg: String) = lists(context).browsers.contains(pkg)

  // ---- display ----

  fun label(context: Context, pkg: String): String = labelOrNull(context, pkg) ?: pkg

  fun labelOrNull(context: Context, pkg: String): String? {
    // An empty string is a cached miss, so a package that failed to resolve is not queried again
    // until invalidate(). It still reads as null to callers.
    labels[pkg]?.let { return it.ifEmpty { null } }
    val pm = context.packageManager
    val resolved = appInfo(pm, pkg)?.let {
      try { pm.getApplicationLabel(it).toString().trim() } catch (_: RuntimeException) { null }
    }.orEmpty()
    // Failures are stored as "" so they are remembered as well. A package installed later stays
    // unlabelled until invalidate() clears the map.
    labels[pkg] = resolved
    return resolved.ifEmpty { null }
  }

  fun icon(context: Context, pkg: String): Drawable? {
    val pm = context.packageManager
    val info = appInfo(pm, pkg) ?: return null
    return try { pm.getApplicationIcon(info) } catch (_: RuntimeException) { null }
  }

  fun isInstalled(context: Context, pkg: String): Boolean = appInfo(context.packageManager, pkg) != null

  fun categoryLabel(context: Context, cat: String): String = when (cat) {
    SOCIAL -> context.getString(R.string.usage_cat_social)
    VIDEO -> context.getString(R.string.usage_cat_video)
    GAMES -> context.getString(R.string.usage_cat_games)
    MESSAGING -> context.getString(R.string.usage_cat_messaging)
    BROWSER -> context.getString(R.string.usage_cat_browser)
    PRODUCTIVITY -> context.getString(R.string.usage_cat_productivity)
    OTHER -> context.getString(R.string.usage_cat_other)
    else -> cat
  }

  // ---- categorisation ----

  /**
   * The OS's own fact about a package, when it has one: the manifest category, else the SMS role
   * holder as messaging, else a browser.
   */
  fun systemCategory(context: Context, pkg: String): String? {
    // As with labels, "" caches "no manifest category" so that the PackageManager lookup runs once
    // per package.
    val infoCat = (systemCats[pkg] ?: run {
      (infoCategory(context, pkg) ?: "").also { systemCats[pkg] = it }
    }).ifEmpty { null }
    if (infoCat != null) return infoCat
    // The SMS role holder can change without a reinstall, so it is not cached with the categories.
    if (pkg == defaults(context).sms) return MESSAGING
    if (isBrowser(context, pkg)) return BROWSER
    return null
  }

  /** Category without any user choice: system category and config-pinned category merged,
   * falling back to OTHER. */
  fun automaticCategory(context: Context, pkg: String,
                        config: ActiveConfig.Snapshot = ActiveConfig.current(context)): String =
    ConfigMerge.category(systemCategory(context, pkg), config.categoryFor(pkg), null) ?: OTHER

  /**
   * Effective category for display: system category, config-pinned category and the user's own
   * choice merged, falling back to OTHER.
   */
  fun category(context: Context, pkg: String, userChoice: String?,
               config: ActiveConfig.Snapshot = ActiveConfig.current(context)): String =
    ConfigMerge.category(systemCategory(context, pkg), config.categoryFor(pkg), userChoice) ?: OTHER

  /** Tracked apps plus every package of [pkgs] whose category is social or video. */
  fun socialSet(context: Context, db: SQLiteDatabase, pkgs: Collection<String>,
                config: ActiveConfig.Snapshot = ActiveConfig.current(context)): Set<String> {
    // User categories are read once for the whole batch rather than once per package.
    val user = userCategories(db)
    // Tracked apps always count, whatever their category.
    return buildSet {
      config.trackedApps.forEach(::add)
      pkgs.forEach { pkg ->
        if (pkg.isNotEmpty() && pkg !in this) {
          val cat = category(context, pkg, user[pkg], config)
          if (cat == SOCIAL || cat == VIDEO) add(pkg)
        }
      }
    }
  }

  /** Stores OS-derived labels and automatic categories for [pkgs]; only changed values are written,
   * and a user-chosen category is never overwritten. */
  fun refresh(context: Context, db: SQLiteDatabase, pkgs: Collection<String>,
              config: ActiveConfig.Snapshot = ActiveConfig.current(context)) {
    if (pkgs.isEmpty()) return
    val known = UsageRepo.apps(db).associateBy { it.pkg }
    for (pkg in pkgs) {
      if (pkg.isEmpty()) continue
      val labelValue = labelOrNull(context, pkg)
      val categoryValue = automaticCategory(context, pkg, config)
      val existing = known[pkg]
      // Flag 8 marks a category the user chose.
      val userChosen = existing != null && (existing.flags and PolicyRepo.FLAG_USER_CATEGORY) != 0
      // Null here means the label is unchanged or unresolved. In either case no label is passed
      // on.
      val changedLabel = labelValue?.takeIf { it != existing?.label }
      val changedCategory = categoryValue.takeIf { !userChosen && it != existing?.cat }
      // A package with no row yet is always written, even when neither value resolved, so it
      // becomes known.
      if (existing == null || changedLabel != null || changedCategory != null)
        UsageRepo.setAppMeta(db, pkg, changedLabel, changedCategory)
    }
  }

  private fun userCategories(db: SQLiteDatabase): Map<String, String?> = buildMap {
    // Only rows with flag 8 carry a user choice. Their category may still be null.
    for (it in UsageRepo.apps(db)) if ((it.flags and PolicyRepo.FLAG_USER_CATEGORY) != 0) put(it.pkg, it.cat)
  }

  // ---- system queries ----

  private fun infoCategory(context: Context, pkg: String): String? {
    val pm = context.packageManager
    val info = appInfo(pm, pkg) ?: return null
    // Only these manifest categories are mapped; anything else stays unknown.
    return when (info.category) {
        // Manifest categories are exposed by ApplicationInfo.category, and anything undeclared
        // arrives as CATEGORY_UNDEFINED.
        ApplicationInfo.CATEGORY_GAME -> GAMES
        ApplicationInfo.CATEGORY_VIDEO -> VIDEO
        ApplicationInfo.CATEGORY_SOCIAL -> SOCIAL
        ApplicationInfo.CATEGORY_PRODUCTIVITY -> PRODUCTIVITY
        else -> null
    }
  }

  private fun readDefaults(context: Context, now: Long): Defaults {
    val pm = context.packageManager
    // The resolver itself answers when no default home is set.
    val home = resolveActivity(pm, homeIntent())?.activityInfo?.packageName
        ?.takeIf { it.isNotEmpty() && it != CHOOSER }
    return Defaults(now,
        home,
        currentIme(context),
        defaultDialer(context),
        defaultSms(context))
  }

  private fun readLists(context: Context, now: Long): Lists {
    val pm = context.packageManager
    val homeApps = queryActivities(pm, homeIntent(), 0)
        .mapNotNull { it.activityInfo?.packageName?.takeIf { _ -> it.priority >= 0 } }.toMutableSet()
    // The resolved default home counts even when the query skipped it.
    defaults(context).home?.let { homeApps.add(it) }

    val imes = buildSet {
      try {
        context.getSystemService(InputMethodManager::class.java)?.enabledInputMethodList
            ?.forEach { add(it.packageName) }
      } catch (_: RuntimeException) {}
      // The current IME is added separately, so it still counts if the enabled list is unavailable
      // or throws.
      currentIme(context)?.let(::add)
    }

    // Browsers are whatever handles a browsable https link.
    val browsers = buildSet {
      val probe = Intent(Intent.ACTION_VIEW, Uri.parse(BROWSER_PROBE_URL)).addCategory(Intent.CATEGORY_BROWSABLE)
      @Suppress("InlinedApi")
      for (it in queryActivities(pm, probe, PackageManager.MATCH_ALL)) it.activityInfo?.packageName?.let(::add)
      // The resolver can appear among the handlers, so its package is removed.
      remove(CHOOSER) // the resolver is not a browser
    }

    return Lists(now, homeApps, imes, browsers)
  }

  private fun homeIntent() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)

  private fun currentIme(context: Context): String? = try {
    Settings.Secure.getString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
        ?.let(ComponentName::unflattenFromString)?.packageName?.takeIf { it.isNotEmpty() }
  } catch (_: RuntimeException) { null }

  private fun defaultDialer(context: Context): String? = try {
    context.getSystemService(TelecomManager::class.java)?.defaultDialerPackage?.takeIf { it.isNotEmpty() }
  } catch (_: RuntimeException) { null }

  private fun defaultSms(context: Context): String? = try {
    Telephony.Sms.getDefaultSmsPackage(context)?.takeIf { it.isNotEmpty() }
  } catch (_: RuntimeException) { null }

  @Suppress("DEPRECATION")
  private fun appInfo(pm: PackageManager, pkg: String): ApplicationInfo? {
    if (pkg.isEmpty()) return null
    return try {
      // API 33 and later need the flags-object overload. Older releases take the plain int.
      if (Build.VERSION.SDK_INT >= 33) pm.getApplicationInfo(pkg, PackageManager.ApplicationInfoFlags.of(0))
      else pm.getApplicationInfo(pkg, 0)
    } catch (_: PackageManager.NameNotFoundException) {
      null
    } catch (_: RuntimeException) {
      null
    }
  }

  @Suppress("DEPRECATION")
  private fun queryActivities(pm: PackageManager, intent: Intent, flags: Int): List<ResolveInfo> = try {
    // A failed query yields an empty list, so callers see no matches rather than an exception.
    if (Build.VERSION.SDK_INT >= 33) pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(flags.toLong()))
    else pm.queryIntentActivities(intent, flags)
  } catch (_: RuntimeException) {
    emptyList()
  }

  private fun resolveActivity(pm: PackageManager, intent: Intent): ResolveInfo? = try {
    if (Build.VERSION.SDK_INT >= 33) pm.resolveActivity(intent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong()))
    else pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
  } catch (_: RuntimeException) {
    null
  }

  /**
   * This URL is only used to resolve handlers and is never opened.
   */
  private const val BROWSER_PROBE_URL = "https://www.example.com/"
  private const val CHOOSER = "android"
}
