/*
 * Hosts five pages in one container and shows one at a time, switching them through the tab bar,
 * entry-link extras, saved instance state or a tab name stored in the key-value store. The
 * selected index lives in current, and selectTab is the single path that hides the old page, shows
 * the new one, optionally stores its name and then re-syncs the back callback. Resume and pause
 * pass show and hide to the current page. While resumed, a state-changed broadcast refreshes that
 * page, and each resume re-checks whether Pro has lapsed. onCreate builds pages before any link or
 * restore runs, because every routing path indexes into them.
 */
package com.beltavex.app

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import com.beltavex.app.account.Account
import com.beltavex.app.config.ActiveConfig
import com.beltavex.app.data.Db
import com.beltavex.app.data.Kv
import com.beltavex.app.notify.Channels
import com.beltavex.app.ui.AppsPage
import com.beltavex.app.ui.FocusPage
import com.beltavex.app.ui.Insets
import com.beltavex.app.ui.OnboardingActivity
import com.beltavex.app.ui.Page
import com.beltavex.app.ui.PageHost
import com.beltavex.app.ui.Perms
import com.beltavex.app.ui.TabBar
import com.beltavex.app.ui.TodayPage
import com.beltavex.app.ui.WeekPage
import com.beltavex.app.ui.YouPage

class MainActivity : Activity(), PageHost {

    private lateinit var container: FrameLayout
    private lateinit var tabBar: TabBar
    private lateinit var pages: List<Page>
    private lateinit var weekPage: WeekPage
    private lateinit var focusPage: FocusPage
    /**
     * -1 means no page has been selected yet, so getOrNull(current) in selectTab hides nothing,
     * and onMainTab treats it like Today.
     */
    private var current: Int = -1
    /**
     * True only between onResume and onPause. It decides whether a newly selected page gets show()
     * at once and whether broadcasts, permission results and new links refresh the current page.
     */
    private var resumed = false
    /**
     * The receiver is registered on the first resume and kept until onDestroy, so this records
     * whether unregistering is needed.
     */
    private var receiverOn = false
    /**
     * Set for the rest of this instance once the trial-end screen has been requested, even if
     * starting it failed.
     */
    private var trialEndHandedOff = false
    /**
     * Held as Any? and cast to OnBackInvokedCallback only inside updateBack, after its API 33
     * check.
     */
    private var backCallback: Any? = null

    /**
     * Broadcasts that arrive while paused are dropped. The page is refreshed through show() on the
     * next resume instead.
     */
    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (resumed) refreshCurrent()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Start loading the active config in the background.
        ActiveConfig.loadAsync(this)

        setContentView(R.layout.activity_main)

        container = findViewById(R.id.page_container)
        tabBar = findViewById(R.id.tab_bar)

        weekPage = WeekPage(this, this)
        focusPage = FocusPage(this, this)

        pages = listOf<Page>(
            TodayPage(this, this),
            weekPage,
            AppsPage(this, this),
            focusPage,
            YouPage(this, this),
        )
        // Every page view is added once and starts hidden. selectTab later toggles visibility
        // rather than adding or removing views.
        for (p in pages) {
            p.scroll.visibility = View.GONE
            container.addView(p.scroll)
        }

        Insets.apply(
            findViewById(R.id.main_root),
            tabBar,
            pages.map { it.scroll },
        )

        tabBar.setOnSelect { showTab(it) }

        if (savedInstanceState != null) {
            // Page state is restored before any tab is selected, so the first show() sees it.
            for (p in pages) p.restoreState(savedInstanceState)
        }

        Channels.ensure(this)
        Account.onAppOpen(this)

        // A link takes priority over both the saved index and the stored tab name.
        if (!handleLink(intent)) {
            val restored = savedInstanceState?.getInt(STATE_TAB, -1) ?: -1
            when {
                // An out-of-range or missing saved index falls through to Today plus the
                // stored-name lookup.
                restored >= 0 && restored < pages.size -> showTab(restored)
                else -> {
                    // persist = false keeps the default Today from overwriting the stored name
                    // before restoreTabFromKv reads it.
                    selectTab(0, persist = false)
                    restoreTabFromKv()
                }
            }
        }

        // Onboarding is checked only on a fresh start, not when the activity is recreated.
        if (savedInstanceState == null) checkOnboarding()

        // Restore ad blocking if it was left on, the user is still eligible and no
        // consent is outstanding.
        val prefs = Prefs(this)
        // A null consent intent is taken to mean no consent is outstanding.
        if (prefs.adBlockEnabled && Pro.isActive(this) &&
            !AdBlockFeature.running && AdBlockFeature.consentIntent(this) == null
        ) AdBlockFeature.start(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's intent so later getIntent calls see this one.
        setIntent(intent)
        // Refreshes only if the link was consumed.
        if (handleLink(intent) && resumed) refreshCurrent()
    }

    /** Routes an entry link (`tab`/`report`/`endFocus` extras).
     *  Returns true if it consumed a link. */
    private fun handleLink(intent: Intent?): Boolean {
        if (intent == null) return false
        val openReport = intent.getBooleanExtra("report", false)
        val endFocus = intent.getBooleanExtra("endFocus", false)
        // A named tab wins. Otherwise report maps to 1 and endFocus to 3. With neither, no link is
        // consumed. Example: report=true with a tab name for index 3 shows tab 3 but skips
        // openReport.
        val tab = TabBar.indexOf(intent.getStringExtra("tab"))
            ?: when { openReport -> 1; endFocus -> 3; else -> null } ?: return false
        // Clearing the extras makes a second handleLink call on the same intent object return
        // false.
        intent.removeExtra("report")
        intent.removeExtra("endFocus")
        intent.removeExtra("tab")
        showTab(tab)
        if (openReport && tab == 1) weekPage.openReport()
        if (endFocus && tab == 3) focusPage.showEndConfirm()
        return true
    }

    private fun restoreTabFromKv() {
        val host = this
        Db.get(this).readAsync(
            { db -> Kv.get(db, "ui.tab").orEmpty() },
            { saved ->
                val idx = TabBar.indexOf(saved) ?: return@readAsync
                // The read finishes asynchronously and may land after the activity is gone.
                if (host.isFinishing || host.isDestroyed) return@readAsync
                // Only apply if the user hasn't already navigated.
                if (host.current == 0 && idx != host.current) host.showTab(idx)
            },
        )
    }

    private fun checkOnboarding() {
        val updated = try {
            val info = packageManager.getPackageInfo(packageName, 0)
            // Differing install and update times count as an update. Any lookup failure counts as
            // not updated.
            info.firstInstallTime != info.lastUpdateTime
        } catch (_: Exception) { false }

        val host = this
        Db.get(this).readAsync(
            { db -> Kv.get(db, "onboarding.done").orEmpty() },
            { done ->
                if (done != "1" && !host.isFinishing && !host.isDestroyed) {
                    try { host.startActivity(OnboardingActivity.intent(host, updated)) }
                    catch (_: RuntimeException) {}
                }
            },
        )
    }

    /** Selects a tab and remembers it. */
    override fun showTab(index: Int) {
        selectTab(index, persist = true)
    }

    /** Ignores indices outside [pages]. `-1` = no tab selected yet. */
    private fun selectTab(index: Int, persist: Boolean) {
        // Indices such as -1 or 5 are ignored, and back state is not touched.
        if (index !in pages.indices) return
        // Reselecting the current tab skips show and persist but still reaches updateBack.
        if (index != current) {
            // Hide the previously selected page.
            pages.getOrNull(current)?.let { it.hide(); it.scroll.visibility = View.GONE }
            current = index
            val page = pages[index]
            page.scroll.visibility = View.VISIBLE
            tabBar.select(index)
            // When paused, show is deferred; onResume calls it on the current page.
            if (resumed) page.show()
            // Persisted by name (TabBar.NAMES slot == index) rather than by index.
            val tabName = TabBar.NAMES[index]
            // The write is queued through Db.post, so selection does not wait on storage.
            if (persist) Db.get(this).post { db -> Kv.put(db, "ui.tab", tabName) }
        }
        updateBack()
    }

    private fun refreshCurrent() {
        val page = pages.getOrNull(current) ?: return
        // onShow runs only if the page reports itself visible.
        if (page.visible) page.onShow()
    }

    override fun startVpnConsent(intent: Intent) {
        // The result returns through onActivityResult under REQUEST_VPN.
        try {
            @Suppress("DEPRECATION")
            startActivityForResult(intent, REQUEST_VPN)
        } catch (_: RuntimeException) {
            // No activity could handle the consent intent; report it as not granted.
            focusPage.onVpnResult(false)
        }
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        if (!receiverOn) {
            registerStateReceiver()
            receiverOn = true
        }
        // Completes the show that selectTab skipped while paused.
        pages.getOrNull(current)?.show()
        // Handle a lapsed trial now, then again once the store state has been refreshed.
        trialEndNotice()
        val host = this
        // The refresh callback may arrive after finish, hence the guard.
        Store.refresh(this) { if (!host.isFinishing && !host.isDestroyed) host.trialEndNotice() }
    }

    override fun onPause() {
        super.onPause()
        resumed = false
        pages.getOrNull(current)?.hide()
    }

    override fun onDestroy() {
        if (receiverOn) {
            // An IllegalArgumentException from unregistering is swallowed.
            try { unregisterReceiver(stateReceiver) } catch (_: IllegalArgumentException) {}
            receiverOn = false
        }
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Can save -1; onCreate rejects it as out of range.
        outState.putInt(STATE_TAB, current)
        for (p in pages) p.saveState(outState)
    }

    private fun registerStateReceiver() {
        val filter = IntentFilter("com.beltavex.app.STATE_CHANGED")
        if (Build.VERSION.SDK_INT >= 33) {
            // Not exported, so other apps cannot deliver this action to the receiver.
            registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(stateReceiver, filter)
        }
    }

    /** Once Pro is no longer active, stops ad blocking and, once per activity instance unless
     *  the notice was already shown, opens the trial-end screen. */
    private fun trialEndNotice() {
        // While Pro is active, nothing is stopped or shown.
        if (Pro.isActive(this)) return
        // Ad blocking is stopped on every check, even when the notice is suppressed.
        if (AdBlockFeature.running) AdBlockFeature.stop(this)
        val prefs = Prefs(this)
        // Either the stored preference or this instance's flag suppresses the screen.
        if (prefs.trialEndNoticeShown || trialEndHandedOff) return
        // Setting the flag first stops the second call, from the Store.refresh callback, from
        // opening another screen.
        trialEndHandedOff = true // survive rapid resumes/refreshes
        try {
            startActivity(ProActivity.trialEndIntent(this))
        } catch (_: RuntimeException) {
        }
    }

    /** System Back from any non-Today tab steps to Today rather than exiting the app. API 33+
     *  predictive back uses a dispatcher callback (the stock handler bypasses onBackPressed);
     *  older devices fall through to the standard behaviour. */
    private val onMainTab get() = current == 0 || current < 0

    private fun updateBack() {
        // Below API 33, onBackPressed handles the redirect.
        if (Build.VERSION.SDK_INT < 33) return
        // Example: current 2 registers a callback; returning to 0 unregisters it.
        val wantCb = !onMainTab
        // Single-threaded UI — only this method flips the callback, so the field is authoritative.
        val registered = backCallback as OnBackInvokedCallback?
        if (wantCb && registered == null) {
            // showTab(0) reaches updateBack, which removes this callback again.
            val cb = OnBackInvokedCallback { showTab(0) }
            onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, cb)
            backCallback = cb
        } else if (!wantCb && registered != null) {
            onBackInvokedDispatcher.unregisterOnBackInvokedCallback(registered)
            backCallback = null
        }
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION", "MissingSuperCall")
    override fun onBackPressed() {
        // On Today, or with no tab selected, default back applies. Otherwise back goes to Today,
        // and that choice is stored.
        if (onMainTab) super.onBackPressed() else showTab(0)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == Perms.REQUEST_NOTIFICATIONS) {
            Perms.onNotificationsResult(
                this, grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED,
            )
            if (resumed) refreshCurrent()
        }
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK counts as granted.
        if (requestCode == REQUEST_VPN) focusPage.onVpnResult(resultCode == RESULT_OK)
    }

    companion object {
        /**
         * Bundle key for the selected index.
         */
        private const val STATE_TAB = "main.tab"
        /**
         * Request code matched in onActivityResult for the VPN consent result.
         */
        private const val REQUEST_VPN = 42
    }
}
