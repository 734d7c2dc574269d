package com.beltavex.app.ui

import android.app.Activity

// TEMPORARY SHELL (uncommitted): replaced by the page's own helper.
class FocusPage(activity: Activity, host: PageHost) : Page(activity, host) {
    override fun build() {}
    override fun onShow() {}
    fun showEndConfirm() {}
    fun onVpnResult(granted: Boolean) {}
}
