package com.beltavex.app.enforce

import android.content.Context
import com.beltavex.app.core.DenyList
import com.beltavex.app.usage.AppCatalog

/** Packages no rule may touch: the deny-list (this app, settings, installers, the phone) and the device's home, keyboard, dialer and SMS apps. */
object NeverPause {
    val FIXED: Set<String> = DenyList.packages

    @Volatile private var cached: Set<String>? = null

    fun packages(context: Context): Set<String> = cached ?: AppCatalog.defaults(context).let { d ->
        FIXED + listOfNotNull(d.home, d.ime, d.dialer, d.sms)
    }.also { cached = it }

    fun contains(context: Context, pkg: String): Boolean = pkg in packages(context)

    /** Drops the cached set; the next call reads the device defaults again. */
    fun refresh() { cached = null }
}
