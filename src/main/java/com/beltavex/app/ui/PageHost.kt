package com.beltavex.app.ui

import android.content.Intent

/**
 * What a {@link Page} needs from the window that holds it.
 */
interface PageHost {

    /** Switches to the tab at {@code index}. */
    fun showTab(index: Int)

    /** Starts the system's VPN consent screen from the activity. */
    fun startVpnConsent(intent: Intent)
}
