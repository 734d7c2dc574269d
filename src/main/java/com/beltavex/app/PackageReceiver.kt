/*
 * On any package broadcast it receives, drops AppCatalog's cached lists and refreshes NeverPause,
 * so later lookups see installs, removals and updates.
 */
package com.beltavex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.beltavex.app.enforce.NeverPause
import com.beltavex.app.usage.AppCatalog

/**
 * Refreshes the cached app lists when packages change. Registered by
 * BlockerService while it runs.
 */
class PackageReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context?, i: Intent?) {
        AppCatalog.invalidate()
        NeverPause.refresh()
    }
}
