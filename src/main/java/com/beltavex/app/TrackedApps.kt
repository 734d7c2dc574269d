package com.beltavex.app

import com.beltavex.app.config.ActiveConfig

// Facade over the active config's tracked apps and their display names.
object TrackedApps {
    val names: Map<String, String> get() = ActiveConfig.current().trackedNames

    /**
     * A null package is never tracked.
     */
    fun isTracked(pkg: String?): Boolean =
        pkg != null && ActiveConfig.current().trackedApps.contains(pkg)

    /**
     * An unknown package falls back to the package name itself.
     */
    fun name(pkg: String): String = ActiveConfig.current().trackedNames[pkg] ?: pkg
}
