package com.beltavex.app

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

object Store {
    const val ALWAYS_PRO = true

    // Refreshes the Pro status from an Activity; from any other context only calls back
    // on the main thread.
    fun refresh(context: Context, onDone: () -> Unit = {}) {
        if (context is Activity) {
            Pro.refreshIfDue(context, onDone)
        } else {
            // onDone is posted rather than run inline, so it runs after refresh has returned.
            Handler(Looper.getMainLooper()).post { onDone() }
        }
    }
}
