package com.beltavex.app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent

// TEMPORARY SHELL (uncommitted): replaced by its own helper.
class OnboardingActivity : Activity() {
    companion object {
        fun intent(context: Context, updated: Boolean): Intent = Intent(context, OnboardingActivity::class.java)
    }
}
