package com.beltavex.app

import com.beltavex.app.config.ActiveConfig

// Reads the rule list from ActiveConfig's current snapshot.
object Rules {
    // Every rule the config defines.
    val all: List<AppRule> get() = ActiveConfig.current().rules

    // Returns the rule that applies to this package right now.
    fun forPackage(pkg: String?): AppRule? {
        val snap = ActiveConfig.current()
        val list = snap.rulesFor(pkg)
        // Zero or one rule is returned directly, null when none match.
        if (list.size <= 1) return list.firstOrNull()
        // Shared package: prefer rules that are on, and among those one that blocks the
        // whole app; otherwise fall back to the first rule.
        val enabled = list.filter { snap.isOn(it.key) }
        // If no rule is on, the first rule is still returned.
        return enabled.firstOrNull { it.blockWholeApp } ?: enabled.firstOrNull() ?: list.first()
    }
}
