package com.beltavex.app

import com.beltavex.app.config.ActiveConfig

/**
 * Web (browser) adult-content blocklist, backed by the active config.
 */
object AdultFilter {
    /**
     * The config is read on every call, so a newly active config applies at once.
     */
    fun isAdult(rawUrl: String): Boolean = ActiveConfig.current().isAdult(rawUrl)
    val domainList: List<String> get() = ActiveConfig.current().adultDomains
}
