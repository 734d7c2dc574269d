package com.beltavex.app

import android.view.accessibility.AccessibilityNodeInfo

import com.beltavex.app.config.ActiveConfig

/** Recognises web browsers and can recover the currently loaded URL from their
 *  UI, both via the active config. */
object Browsers {
    /**
     * Reads the current config on every call, so browser lists follow config changes.
     */
    fun isBrowser(pkg: String?): Boolean = ActiveConfig.current().isBrowser(pkg)
    fun readUrl(root: AccessibilityNodeInfo): String? = ActiveConfig.current().readUrl(root)
}
