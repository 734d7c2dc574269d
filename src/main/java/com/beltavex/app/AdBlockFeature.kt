package com.beltavex.app

import android.content.Context
import android.content.Intent

/**
 * Gate for the ad blocker. This implementation has no blocker, so every call
 * is a no-op and [available] is false.
 */
object AdBlockFeature {

    /** Whether this build includes the ad blocker at all. */
    const val available = false

    /** Whether the blocking tunnel is currently running. Never, in this build. */
    val running: Boolean get() = false

    /**
     * Callers get null, so no consent screen is ever shown, and start and stop do nothing.
     */
    fun consentIntent(context: Context): Intent? = null
    fun start(context: Context) = Unit
    fun stop(context: Context) = Unit
}
