package com.beltavex.app.core

/**
 * Packages that no rule may block, track or categorise: settings and installers, this app, the
 * system UI and the phone.
 */
object DenyList {
    val packages: Set<String> = setOf(
        "com.android.settings",
        "com.google.android.packageinstaller",
        "com.android.packageinstaller",
        "com.samsung.android.packageinstaller",
        "com.miui.securitycenter",
        "com.android.systemui",
        "com.android.phone",
        "com.android.server.telecom",
        "com.android.dialer",
        "com.google.android.dialer",
        "com.android.emergency",
        "com.google.android.apps.safetyhub",
    ) + NotifRule.OWN_PACKAGES
}
