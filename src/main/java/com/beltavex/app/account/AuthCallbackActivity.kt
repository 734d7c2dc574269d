/*
 * Forwards the sign-in callback URI to AuthFlow.onCallback from either launch path, then finishes
 * immediately.
 */
package com.beltavex.app.account

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Receives the sign-in callback, hands its URI to [AuthFlow], and finishes without
 * drawing. A recreation with saved state does not hand the callback over again.
 */
class AuthCallbackActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) AuthFlow.onCallback(this, intent?.data)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent delivered to a running instance is always forwarded; the saved-state guard
        // applies only in onCreate.
        AuthFlow.onCallback(this, intent.data)
        finish()
    }
}
