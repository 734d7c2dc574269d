package com.beltavex.app

import com.beltavex.app.config.ActiveConfig

/**
 * Reads ActiveConfig.current() on every call rather than holding a snapshot.
 */
object SocialSites {
    // Resolves a URL to its social app through the active config.
    fun appFor(rawUrl: String): String? = ActiveConfig.current().socialAppFor(rawUrl)

}
