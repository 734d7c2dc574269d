/*
 * Enforces content and app rules from accessibility events and drives full-screen interrupts for
 * pauses, limits, focus, bedtime and breaks. Window changes update the tracked foreground app.
 * Events for apps or browsers with an applicable rule schedule a debounced screen scan, which
 * matches rules against the window tree or reads the browser URL. Foreground changes and a
 * 15-second tick request a decision: facts are gathered on EnforceIo's worker, handed back to the
 * main thread tagged with a sequence number, evaluated by EnforcementPolicy, and turned into an
 * interrupt by act and show. While Usage Access is withdrawn, foreground time is approximated here
 * and written through Counters. onServiceConnected must run first, because prefs is lateinit and
 * the handlers return early until it is set.
 */
package com.beltavex.app

import android.accessibilityservice.AccessibilityService
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.view.accessibility.AccessibilityEvent
import android.widget.Toast
import com.beltavex.app.config.ActiveConfig
import com.beltavex.app.core.Decision
import com.beltavex.app.core.EnforceInput
import com.beltavex.app.core.EnforcementPolicy
import com.beltavex.app.core.Feature
import com.beltavex.app.core.InterruptGap
import com.beltavex.app.core.PauseGate
import com.beltavex.app.core.SocialSession
import com.beltavex.app.data.Counters
import com.beltavex.app.enforce.Bedtime
import com.beltavex.app.enforce.EnforceIo
import com.beltavex.app.enforce.NeverPause
import com.beltavex.app.enforce.Timers
import com.beltavex.app.enforce.ZenController
import com.beltavex.app.notify.Notifier
import com.beltavex.app.usage.AppCatalog
import com.beltavex.app.usage.UsageAccess

/**
 * The enforcer. An AccessibilityService: it reads the screen to find blocked
 * in-app content and adult, dating or (at bedtime) social sites in browsers,
 * and it tracks the foreground app to drive the pause, limit, focus, bedtime
 * and break interrupts.
 */
class BlockerService : AccessibilityService() {

    /**
     * Set in onServiceConnected; onAccessibilityEvent, tick and onDestroy check isInitialized
     * because they can run before that.
     */
    private lateinit var prefs: Prefs
    /**
     * Runnables posted here run on the main thread, the same thread that receives accessibility
     * events and the broadcasts registered below.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Marks an entry as fresh, holds passes granted from the interrupt screen, is settled each
     * tick and is told when the screen goes off.
     */
    private val pauseGate = PauseGate()
    /**
     * Fed enter and seen while a known social app is in front; onBreak resets it, and continuousS
     * feeds the break decision.
     */
    private val socialSession = SocialSession()

    /** Which packages the last facts reported as social. */
    private val knownSocial = HashMap<String, Boolean>()

    /** Apps the last facts reported as always allowed. */
    private var alwaysAllowed: Set<String> = emptySet()

    // In-app blocking flashes toasts; rate-limit them.
    private var lastToastAt = 0L

    /**
     * Needs both the user's setting and the ADULT_FILTER feature; either one off disables the URL
     * check.
     */
    private fun adultOn(): Boolean =
        prefs.blockAdult && Pro.allows(this, Feature.ADULT_FILTER)

    override fun onServiceConnected() {
        super.onServiceConnected()
        // Config loads in the background, so the first events may use whatever snapshot
        // ActiveConfig.current() already holds.
        ActiveConfig.loadAsync(this)
        prefs = Prefs(this)
        // Published here so the interrupt screen can call grantPass, onKeptGoing and goHome, and
        // so onFacts can reject replies meant for an older instance.
        instance = this
        // Read once here and again on every tick, where a change switches between the system log
        // and the approximation.
        accessGranted = UsageAccess.granted(this)

        val screenFilter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        // Package broadcasts carry a package: data URI, so without addDataScheme("package") this
        // filter would match none of them.
        val pkgFilter = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addAction(Intent.ACTION_PACKAGE_CHANGED)
            addAction(Intent.ACTION_PACKAGE_REPLACED)
            addDataScheme("package")
        }
        // RECEIVER_NOT_EXPORTED exists from API 33; earlier versions use the overload without
        // flags.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(screenReceiver, screenFilter, Context.RECEIVER_NOT_EXPORTED)
            registerReceiver(packageReceiver, pkgFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(screenReceiver, screenFilter)
            registerReceiver(packageReceiver, pkgFilter)
        }

        // Starts the tick loop; the first tick runs TICK_MS after connecting, and each run posts
        // the next.
        handler.postDelayed(tickRunnable, TICK_MS)

        Notifier.blockingOn(this)
        ZenController.resyncSoon(this)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Events that arrive before onServiceConnected are ignored.
        if (!::prefs.isInitialized) return
        val pkg = event?.packageName?.toString() ?: return

        // Track which app is in front for nudges. Only window changes count —
        // content churn on the same screen is not a new open.
        if (event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED &&
            !isIgnorable(pkg)
        ) {
            // setForeground returns at once for the app already in front, so repeated window
            // events cost nothing.
            setForeground(pkg)
        }

        // Whole-app rules close the app as soon as it comes to the front; any
        // other enabled rule, and a browser with a site filter on, need a
        // screen scan.
        val config = ActiveConfig.current()
        // True when content rules may act on pkg, given the current never-pause set; both
        // whole-app closing and the scan below depend on it.
        val rulesApply = EnforcementPolicy.contentRulesApply(pkg, NeverPause.packages(this))
        val whole = (if (rulesApply) config.rulesFor(pkg) else emptyList())
            .filter { it.blockWholeApp && prefs.isEnabled(it) }
        // The app is closed only on a window-state change. Other event types fall through, and
        // because the same enabled rule also makes scan true, they still lead to a screen scan.
        if (whole.any() && event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            block(whole.first(), pkg, goHome = true)
            return
        }

        // && binds tighter than ||, so this reads (content rules apply and some enabled rule
        // exists) or (browser and (adult filter on, or dating rule active, or bedtime browser
        // blocking during bedtime)).
        val scan = rulesApply && config.rulesFor(pkg).any { prefs.isEnabled(it) } ||
            config.isBrowser(pkg) &&
            (adultOn() || datingRule(config, pkg) != null ||
                prefs.sleepBlockBrowsers && Bedtime.isPausing(this))
        if (!scan) return

        // Debounce: one screen scan per burst of events.
        if (checkPending) return
        // The first event posts checkRunnable 100ms later; events in that window return above, and
        // checkRunnable clears the flag before scanning.
        checkPending = true
        handler.postDelayed(checkRunnable, CHECK_DELAY_MS)
    }

    private val checkRunnable = Runnable {
        checkPending = false
        checkScreen()
    }

    /**
     * The package comes from the active window's root, not from the triggering event, so the scan
     * acts on whatever is in front once the delay ends.
     */
    private fun checkScreen() {
        // A null root or an exception while reading it ends the scan without acting.
        val root = try { rootInActiveWindow } catch (e: Exception) { null } ?: return
        val pkg = root.packageName?.toString() ?: return
        val config = ActiveConfig.current()
        // Settings and installer screens are skipped even when a browser or rule would otherwise
        // match them.
        if (pkg in PROTECTED_PKGS) return

        // For browsers the when branches run in order: adult outranks dating, and dating outranks
        // bedtime; at most one acts per scan.
        if (config.isBrowser(pkg)) {
            // If the URL can't be read, or reading it throws, the browser is left alone.
            val url = try { config.readUrl(root) } catch (e: Exception) { null } ?: return
            val dating = datingRule(config, pkg)
            // The dating app is looked up only when the dating rule is active for this browser.
            val datingApp = dating?.let { config.datingAppFor(url) }
            when {
                adultOn() && config.isAdult(url) -> blockAdult(pkg)
                dating != null && datingApp != null -> blockDatingSite(pkg, datingApp)
                // At bedtime, a social site in a browser is closed like the
                // social app itself.
                prefs.sleepBlockBrowsers && Bedtime.isPausing(this) &&
                    timeRulesApply(pkg) ->
                    config.socialAppFor(url)?.let { app ->
                        if (app in prefs.sleepApps) blockBedtimeSite(pkg, app)
                    }
            }
            // Browsers never go on to the in-app rule matching below.
            return
        }

        if (!EnforcementPolicy.contentRulesApply(pkg, NeverPause.packages(this))) return

        // The first enabled rule whose matcher returns true wins; a matcher that throws counts as
        // no match.
        for (rule in config.rulesFor(pkg)) {
            if (!prefs.isEnabled(rule)) continue
            val matched = try { rule.matches(root) } catch (e: Exception) { false }
            if (matched) {
                // Whole-app rules go straight home; others step back first and escalate through
                // strikes.
                block(rule, pkg, rule.blockWholeApp)
                return
            }
        }
        // Strikes only chain across nearby blocks.
        if (SystemClock.elapsedRealtime() - lastActionAt > STRIKE_RESET_MS) strikes = 0
    }

    /**
     * Consecutive blocks less than STRIKE_RESET_MS apart; the third one goes home instead of back.
     * block and blockDatingSite share it.
     */
    private var strikes = 0
    /**
     * Elapsed time of the last block action; block, blockDatingSite and blockBedtimeSite all share
     * its 700ms cooldown.
     */
    private var lastActionAt = 0L

    /**
     * Example: blocks at 0, 1000 and 2000ms give strikes 1, 2 and 3, so the third goes home and
     * resets strikes to 0. A call at 600ms after the first is dropped by the cooldown, and one
     * 3000ms later restarts at 1.
     */
    private fun block(rule: AppRule, pkg: String, goHome: Boolean) {
        val now = SystemClock.elapsedRealtime()
        // A dropped call changes neither strikes nor lastActionAt.
        if (now - lastActionAt < COOLDOWN_MS) return
        strikes = if (now - lastActionAt < STRIKE_RESET_MS) strikes + 1 else 1
        lastActionAt = now

        val escalate = goHome || strikes >= 3
        performGlobalAction(if (escalate) GLOBAL_ACTION_HOME else GLOBAL_ACTION_BACK)
        // Resetting after going home makes the next chain start from back again.
        if (escalate) strikes = 0

        // Every performed block is counted, including those triggered by the 750ms re-check.
        Counters.feedBlock(this, rule.key, pkg)

        // At most one toast per 4 seconds; blockDatingSite shares lastToastAt, so their toasts are
        // spaced together.
        if (now - lastToastAt > TOAST_GAP_MS) {
            lastToastAt = now
            // substringBefore(" (") drops a parenthesised suffix, so "Feed (extra)" becomes
            // "Feed"; a title without " (" stays whole.
            val msg = if (rule.blockWholeApp) getString(
                R.string.enforce_toast_closed, rule.title.substringBefore(" (")
            ) else getString(R.string.enforce_toast_blocked, rule.title)
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }
        // Re-check in ~0.75s in case the blocked content is still on screen.
        handler.removeCallbacks(checkRunnable)
        // The flag is set after removing any pending scan, so events during the next 750ms can't
        // schedule an earlier one.
        checkPending = true
        handler.postDelayed(checkRunnable, 750)
    }

    /**
     * Own 1500ms cooldown for adult blocks, kept apart from lastActionAt and strikes.
     */
    private var lastAdultBlockAt = 0L
    /**
     * Set while a scan is posted; cleared by checkRunnable just before it scans.
     */
    private var checkPending = false

    /** An adult site in a browser: step back and show the full-screen interrupt. */
    private fun blockAdult(browserPkg: String) {
        val now = SystemClock.elapsedRealtime()
        if (now - lastAdultBlockAt < ADULT_COOLDOWN_MS) return
        lastAdultBlockAt = now
        // Back runs before the showing check, so the page still steps back while a takeover is
        // already up.
        performGlobalAction(GLOBAL_ACTION_BACK)
        // Don't stack a second takeover over one already up, and don't count
        // its re-appearances as new blocks.
        if (InterruptActivity.isShowing("adult", browserPkg, now)) return
        // Counted only when a new takeover is about to be opened.
        Counters.adultBlock(this, browserPkg)
        // The adult interrupt needs no extras.
        show("adult", "adult", browserPkg, writesNudge = true) { }
    }

    /** Bedtime: close a social site opened in a browser, with the full-screen interrupt. */
    private fun blockBedtimeSite(browserPkg: String, app: String) {
        val now = SystemClock.elapsedRealtime()
        // Uses the shared cooldown but leaves strikes untouched, so bedtime closures never
        // escalate to home.
        if (now - lastActionAt < COOLDOWN_MS) return
        lastActionAt = now
        // Without a current bedtime state, nothing is done.
        val state = Bedtime.state(this, System.currentTimeMillis(), now) ?: return
        performGlobalAction(GLOBAL_ACTION_BACK)
        show("bedtime", "bedtime", browserPkg, writesNudge = false) {
            it.putExtra("name", app)
                .putExtra("until_ms", state.untilWall)
                .putExtra("unlock", state.unlockAllowed)
        }
    }

    /** The dating rule, if it is enabled and content rules apply to this browser. */
    private fun datingRule(config: ActiveConfig.Snapshot, pkg: String): AppRule? {
        // Found by key among all rules, not among rulesFor(pkg), since the browser package has no
        // rule of its own.
        val rule = config.rules.firstOrNull { it.key == "dating" } ?: return null
        if (!prefs.isEnabled(rule)) return null
        // The same never-pause check as content rules, so a never-pause browser is never closed
        // for dating sites.
        if (!EnforcementPolicy.contentRulesApply(pkg, NeverPause.packages(this))) return null
        return rule
    }

    /**
     * A dating site is closed the way a feed is: back, then home if it keeps
     * coming back. Only a toast, no interrupt.
     */
    private fun blockDatingSite(browserPkg: String, app: String) {
        // Same strike chain as block, but with no whole-app shortcut, no Counters entry, and a
        // toast that names the dating app.
        val now = SystemClock.elapsedRealtime()
        if (now - lastActionAt < COOLDOWN_MS) return
        strikes = if (now - lastActionAt < STRIKE_RESET_MS) strikes + 1 else 1
        lastActionAt = now

        // Example: three dating closures within 2.5s apart each step back, back, then home.
        val escalate = strikes >= 3
        performGlobalAction(if (escalate) GLOBAL_ACTION_HOME else GLOBAL_ACTION_BACK)
        if (escalate) strikes = 0

        if (now - lastToastAt > TOAST_GAP_MS) {
            lastToastAt = now
            Toast.makeText(this, getString(R.string.enforce_toast_closed, app),
                Toast.LENGTH_SHORT).show()
        }
        // Re-scan in 750ms, as block does, in case the site is still showing.
        handler.removeCallbacks(checkRunnable)
        checkPending = true
        handler.postDelayed(checkRunnable, 750)
    }

    /** Time rules skip never-pause and always-allowed apps. */
    private fun timeRulesApply(pkg: String): Boolean =
        !NeverPause.contains(this, pkg) && pkg !in alwaysAllowed

    /** Whether an enabled whole-app rule closes this app anyway. */
    private fun closesWholeApp(pkg: String): Boolean =
        EnforcementPolicy.contentRulesApply(pkg, NeverPause.packages(this)) &&
            ActiveConfig.current().rulesFor(pkg).any { it.blockWholeApp && prefs.isEnabled(it) }

    // ------------------------------------------------------------------
    // Nudges. The facts behind a decision are gathered on EnforceIo's worker
    // and handed back to the main thread.
    // ------------------------------------------------------------------

    /** Spacing between interrupts. */
    private val gap = InterruptGap()

    /** Whether Usage Access is granted; without it, usage is approximated here. */
    private var accessGranted = true

    /** The app in front and since when. */
    private var fgPkg: String? = null
    /**
     * Elapsed time when fgPkg came to the front; used for live seconds and for backdating the
     * social session.
     */
    private var fgSince = 0L

    /** When each app was last left. */
    private val lastLeft = HashMap<String, Long>()

    /**
     * Switching order matters: the previous app's approximated time and exit are recorded before
     * any state for the new app is set.
     */
    private fun setForeground(pkg: String?) {
        if (pkg == fgPkg) return
        val now = SystemClock.elapsedRealtime()
        // Approximated time so far goes to the previous app; approxPkg is cleared so nothing
        // counts toward the new app until startApprox.
        commitApprox(now)
        approxPkg = null
        fgPkg?.let {
            // The last moment spent in a social app; lastLeft then feeds the open-gap test for its
            // next entry.
            if (knownSocial[it] == true) socialSession.seen(now)
            lastLeft[it] = now
        }
        fgPkg = pkg
        fgSince = now
        // Bumping the sequence makes onFacts drop any reply still in flight for the previous app.
        requestSeq++
        sessionEntered = false
        // Null means the screen went off: nothing is in front, countable or fresh, and no decision
        // is requested.
        if (pkg == null) {
            fgCountable = false
            freshPkg = null
            return
        }
        val countable = isCountable(pkg)
        fgCountable = countable
        // A new open means the app was out of front for longer than the open gap.
        newOpen = lastLeft[pkg]?.let {
            // Example: with openGapS of 30, an app left 20s ago gives 20000 > 30000, false, so
            // this is not a new open; an app never left counts as new.
            now - it > ActiveConfig.current().openGapS * 1000L
        } ?: true
        // Remembered until the next onFacts, which consumes it.
        freshPkg = if (pauseGate.enter(now, pkg, countable)) pkg else null
        // Only apps already reported social enter the session here; apps learned to be social
        // later enter in onFacts, backdated to fgSince.
        if (knownSocial[pkg] == true) {
            socialSession.enter(now)
            sessionEntered = true
        }
        // Without Usage Access, time for countable apps is measured from now by the approximation.
        if (countable && !accessGranted) startApprox(pkg, now)
        // Decide right on arrival instead of waiting for the next tick.
        if (countable && !NeverPause.contains(this, pkg) && !closesWholeApp(pkg)) {
            // Excluded, never-pause and whole-app-closed apps get no decision.
            requestDecision(pkg)
        }
    }

    /** Tags decision requests, so replies for an older foreground are dropped. */
    private var requestSeq = 0L

    /** Whether the foreground app counts toward usage (not excluded). */
    private var fgCountable = false

    /** Whether the foreground entry started a new open (past the open gap). */
    private var newOpen = false

    /** Whether the social session was entered for the current foreground app. */
    private var sessionEntered = false

    /** The app just entered, when the pause gate marked the entry fresh;
     *  consumed by the next decision. */
    private var freshPkg: String? = null

    /**
     * Gather the facts on the worker and decide on the main thread. The
     * answer comes back tagged with [requestSeq] and is dropped if the
     * foreground has changed or a newer request was made.
     */
    private fun requestDecision(pkg: String) {
        // The caller's foreground package is captured together with both clocks, since the reply
        // is checked against them later.
        val now = SystemClock.elapsedRealtime()
        // Without Usage Access, write out the approximated time so far first.
        if (!accessGranted) {
            // Counters then hold the approximated time up to now before Timers reads the facts.
            commitApprox(now)
        }
        requestSeq++
        val seq = requestSeq
        val wallNow = System.currentTimeMillis()
        val granted = accessGranted
        // The worker gets the application context, not the service.
        val app = applicationContext
        // Timers.facts runs on the worker; onFacts always runs back on the main thread.
        EnforceIo.post {
            val facts = Timers.facts(app, pkg, wallNow, now, granted)
            EnforceIo.main { onFacts(seq, pkg, facts) }
        }
    }

    /** The worker's answer. Anything arriving after the service is gone is
     *  dropped; stale answers only update the cached app facts. */
    private fun onFacts(seq: Long, pkg: String, facts: Timers.Facts?) {
        // A reply that reaches a destroyed or replaced service, or carries no facts, is ignored.
        if (this !== instance || facts == null) return
        // Cached even for stale replies, so setForeground and tick know social apps on later
        // entries.
        knownSocial[pkg] = facts.isSocial
        alwaysAllowed = facts.alwaysAllowed
        // Only the newest request for the app still in front goes on to a decision.
        if (pkg != fgPkg || seq != requestSeq) return
        // A whole-app rule enabled meanwhile takes precedence over any nudge.
        if (closesWholeApp(pkg)) return
        if (facts.isSocial && !sessionEntered) {
            socialSession.enter(fgSince)
            sessionEntered = true
        }

        // Example: entered at fgSince 100000, facts read at 90000, now 130000, so liveS is (130000
        // − 100000)/1000 = 30; had the facts been read at 110000, liveS would be 20. A clock
        // overlap gives 0. Likewise opensToday 3 read before a new open gives 4, and the count is
        // never below 1.
        val now = SystemClock.elapsedRealtime()
        // Wall time is used for the bedtime and focus states; elapsed time is used for everything
        // measured in this service.
        val wallNow = System.currentTimeMillis()
        // Seconds in the app not yet covered by the facts.
        val liveS = (now - maxOf(facts.atElapsed, fgSince)).coerceAtLeast(0L) / 1000
        // The current open counts when the facts were read before it began.
        val opensToday = (facts.opensToday +
            if (facts.atElapsed < fgSince && newOpen) 1 else 0).coerceAtLeast(1)

        // Fresh if this entry was marked fresh or the gate still has it pending; freshPkg is
        // cleared either way, so a later tick can't use it again.
        val fresh = freshPkg == pkg || pauseGate.isPending(pkg)
        freshPkg = null

        // Timer and limit states take liveS, so they include the unreported live stretch; Pro
        // gating goes in as a lambda, checked per feature.
        val decision = EnforcementPolicy.evaluate(EnforceInput(
            pkg, now,
            NeverPause.contains(this, pkg),
            facts.alwaysAllowed.contains(pkg), fresh,
            Bedtime.state(this, wallNow, now), facts.focus?.state(wallNow, now),
            facts.appTimer?.state(liveS),
            facts.categoryTimer?.state(liveS),
            facts.isSocial, facts.socialLimit?.state(liveS),
            prefs.mindfulPause,
            prefs.pauseSeconds, pauseGate.hasPass(pkg, now),
            opensToday, if (facts.isSocial) socialSession.continuousS(now) else 0L,
            prefs.breakReminderMin, { Pro.allows(this, it) }))
        for (warning in decision.warnings) {
            // Warn under the timer's own name, falling back to the app label.
            val source = if (warning.kind == "cat") facts.categoryTimer else facts.appTimer
            // Each warning is labelled with its timer's name: the category timer for "cat", the
            // app timer otherwise, and the app label when there is none.
            Timers.warn(this, facts.today, warning, source?.name ?: facts.label)
        }
        // Social seconds so far today, including the live stretch.
        val socialS = facts.socialBaseS + if (facts.isSocial) liveS else 0L
        // Example: socialBaseS of 600 with 30 live seconds in a social app gives 630; a non-social
        // app passes 600.
        act(decision.decision, pkg, facts, socialS, now)
    }

    /** Turns a decision into the matching interrupt, or nothing. */
    private fun act(decision: Decision, pkg: String, facts: Timers.Facts,
                    socialS: Long, now: Long) {
        // Only Pause and Break are spaced by gap; bedtime, focus and limit screens open whenever
        // show allows.
        when (decision) {
            // None and Warn5 open no screen.
            Decision.None -> Unit
            is Decision.Warn5 -> Unit
            is Decision.Bedtime -> show("bedtime", "bedtime", pkg, writesNudge = false) {
                // Bedtime passes the end time and whether unlocking is allowed.
                it.putExtra("name", facts.label)
                    .putExtra("until_ms", decision.untilWall)
                    .putExtra("unlock", decision.unlockAllowed)
            }
            is Decision.Focus -> show("focus", "focus", pkg, writesNudge = false) {
                // Focus passes the end time and the breaks left.
                it.putExtra("name", facts.label)
                    .putExtra("until_ms", decision.untilWall)
                    .putExtra("breaks", decision.breaksLeft)
            }
            is Decision.AppLimit -> {
                // A category in the decision means the category timer hit its limit, so the screen
                // names it and reports "cat_limit".
                val timer = if (decision.category != null) facts.categoryTimer else facts.appTimer
                val kind = if (decision.category != null) "cat_limit" else "app_limit"
                // app_limit screens are told whose timer it is, with its kind, target, usage,
                // limit and snoozes left.
                show("app_limit", kind, pkg, writesNudge = false) {
                    val timerName = timer?.name ?: facts.label
                    it.putExtra("name", facts.label)
                        .putExtra("timer_name", timerName)
                        .putExtra("timer_kind", timer?.kind)
                        .putExtra("timer_target", timer?.target)
                        .putExtra("used_s", decision.usedS)
                        .putExtra("limit_s", decision.limitS)
                        .putExtra("snoozes", decision.snoozesLeft)
                }
            }
            is Decision.SocialLimit -> show("limit", "social_limit", pkg, writesNudge = false) {
                // If socialLimit is missing, the limit passed is 0.
                it.putExtra("name", facts.label)
                    .putExtra("used_s", decision.usedS)
                    .putExtra("limit_s", facts.socialLimit?.limitS ?: 0L)
                    .putExtra("snoozes", decision.snoozesLeft)
            }
            is Decision.Pause -> if (gap.allows(decision, now)) {
                // The gate is told before the screen opens.
                pauseGate.onPauseShown(pkg)
                show("pause", "pause", pkg, writesNudge = false) {
                    it.putExtra("name", facts.label)
                        .putExtra("opens", decision.opensToday)
                        .putExtra("seconds", decision.seconds)
                        .putExtra("social_s", socialS)
                }
            }
            // A break resets the social session it reports on.
            Decision.Break -> if (gap.allows(decision, now)) {
                // Session length is read before onBreak resets it, so the screen reports the
                // session that just ended.
                val sessionMs = socialSession.sessionMs(now)
                socialSession.onBreak(now)
                show("break", "break", pkg, writesNudge = false) {
                    it.putExtra("name", facts.label)
                        .putExtra("session_ms", sessionMs)
                        .putExtra("social_s", socialS)
                }
            }
        }
    }

    /**
     * Opens the interrupt screen, unless the same one is already up. If the
     * activity can't be started, the open is answered as "left" and a toast
     * is shown instead.
     */
    private fun show(mode: String, kind: String, pkg: String,
                     writesNudge: Boolean, extras: (Intent) -> Unit) {
        // Every interrupt passes through here, keyed by mode and package.
        val now = SystemClock.elapsedRealtime()
        // The same mode already up for this package is left alone, so repeated ticks don't reopen
        // it.
        if (InterruptActivity.isShowing(mode, pkg, now)) return
        // Any shown interrupt restarts the spacing that gates Pause and Break.
        gap.onShown(now)
        // The open is recorded first; its serial travels in the intent and is answered "left" if
        // the start fails.
        val opened = InterruptActivity.opened(this, mode, kind, pkg, writesNudge)
        // A service needs NEW_TASK to start an activity; CLEAR_TASK replaces whatever that task
        // held.
        val intent = Intent(this, InterruptActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            .putExtra("mode", mode).putExtra("pkg", pkg).putExtra("serial", opened)
        extras(intent)
        // If startActivity throws, the toast stands in for the interrupt.
        try { startActivity(intent) } catch (e: Exception) {
            InterruptActivity.answer(this, opened, "left")
            Toast.makeText(this, R.string.enforce_toast_break, Toast.LENGTH_LONG).show()
        }
    }

    // ------------------------------------------------------------------
    // Timer: scrolling inside one screen produces few or no accessibility
    // events, so this tick re-reads the foreground every TICK_MS and decides
    // again.
    // ------------------------------------------------------------------
    private val tickRunnable = object : Runnable {
        override fun run() {
            tick()
            // Reposts after each run; onDestroy's removeCallbacksAndMessages ends the loop.
            handler.postDelayed(this, TICK_MS)
        }
    }

    /**
     * Re-reads the foreground, since scrolling on one screen can go by without a window event.
     */
    private fun tick() {
        if (!::prefs.isInitialized) return
        val now = SystemClock.elapsedRealtime()
        val pm = getSystemService(PowerManager::class.java)
        // A non-interactive screen ends the foreground, exactly as a screen-off broadcast does.
        if (pm != null && !pm.isInteractive) { screenGone(now); return }
        // Access was withdrawn or restored since the last tick: switch between
        // the system's log and the approximation.
        val granted = UsageAccess.granted(this)
        if (granted != accessGranted) {
            // Time so far is written under the old mode, then the approximation restarts only if
            // access was lost.
            commitApprox(now)
            approxPkg = null
            accessGranted = granted
            fgPkg?.let { if (!granted && fgCountable) startApprox(it, now) }
        }
        // Kept to tell whether setForeground changed the foreground below.
        val observed = fgPkg
        val cur = try { rootInActiveWindow?.packageName?.toString() } catch (e: Exception) { null }
        // A foreground change here triggers its own decision in setForeground.
        if (cur != null && !isIgnorable(cur)) setForeground(cur)
        // A foreground change already decided on its own.
        if (fgPkg != observed) return
        // Settled only when the foreground stayed the same across this tick.
        pauseGate.settle(now)
        val pkg = fgPkg ?: return
        // Marks the social app as still in use, keeping the session continuous across ticks.
        if (knownSocial[pkg] == true) socialSession.seen(now)
        // Approximated time is written at least every tick, so up to 15s can be lost only if the
        // service dies.
        commitApprox(now)
        // Same eligibility test as setForeground uses before deciding.
        if (fgCountable && !NeverPause.contains(this, pkg) && !closesWholeApp(pkg)) {
            requestDecision(pkg)
        }
    }

    /** Screen events are logged here only where the system's usage log can't supply them. */
    private fun writeScreenLog(): Boolean = Build.VERSION.SDK_INT < 28 || !accessGranted

    /**
     * Event codes are written only where writeScreenLog is true; NeverPause and Zen state are
     * refreshed on every screen-on.
     */
    private fun onScreenOn() {
        if (writeScreenLog()) Counters.screen(this, Counters.SCREEN_ON)
        NeverPause.refresh()
        ZenController.resyncSoon(this)
    }

    private fun onScreenOff() {
        // After logging, the screen going off ends the foreground.
        if (writeScreenLog()) Counters.screen(this, Counters.SCREEN_OFF)
        screenGone(SystemClock.elapsedRealtime())
    }

    private fun onUserPresent() {
        if (writeScreenLog()) Counters.screen(this, Counters.USER_PRESENT)
        ZenController.resyncSoon(this)
        // Don't wait up to 15s for the next tick after unlocking.
        tick()
    }

    /** The screen going off ends whatever was in front. */
    private fun screenGone(now: Long) {
        // Commits the approximation and bumps requestSeq, so pending replies are dropped.
        setForeground(null)
        // The gate learns of screen-off only after the foreground has been cleared.
        pauseGate.screenOff(now)
    }

    // ------------------------------------------------------------------
    // Usage approximation, used only while Usage Access is withdrawn.
    // ------------------------------------------------------------------

    /** The countable app being approximated, timed from [approxFrom]. */
    private var approxPkg: String? = null
    /**
     * Elapsed start of the stretch not yet written; commitApprox moves it forward.
     */
    private var approxFrom = 0L

    /**
     * Starts approximating pkg from now; a counted open follows the same open-gap test as
     * setForeground.
     */
    private fun startApprox(pkg: String, now: Long) {
        // Counts an open only past the open gap, like the foreground tracking.
        val left = lastLeft[pkg]
        // Example: with openGapS of 30, leaving 40s ago gives 40000 > 30000, so an open is
        // counted; an app never left always counts.
        if (left == null || now - left > ActiveConfig.current().openGapS * 1000L) {
            Counters.approxOpen(this, pkg)
        }
        approxPkg = pkg
        approxFrom = now
    }

    /** Write out the approximated time so far and keep the clock from [now] on. */
    private fun commitApprox(now: Long) {
        // Returns at once when nothing is being approximated.
        val cur = approxPkg ?: return
        val from = approxFrom
        // Moved forward before any check, so repeated calls never count the same span twice.
        approxFrom = now
        // A zero or negative span writes nothing.
        if (now <= from) return
        val wallEnd = System.currentTimeMillis()   // minute attribution is wall-clock; now is not
        // Example: a 30000ms span ending at wall time W is written as W − 30000 to W, flagged
        // social if the last facts said so.
        Counters.approxUsage(this, cur, wallEnd - (now - from), wallEnd, knownSocial[cur] == true)
    }

    // ------------------------------------------------------------------
    // Called from the interrupt screen.
    // ------------------------------------------------------------------
    fun grantPass(pkg: String) {
        // Stamped with elapsed time, so pauseGate.hasPass can compare against it later.
        pauseGate.grantPass(pkg, SystemClock.elapsedRealtime())
    }

    /** "Keep going": resets the social session and restarts the interrupt gap. */
    fun onKeptGoing() {
        val now = SystemClock.elapsedRealtime()
        // Resets the session and restarts the gap, so no Break or Pause follows right away.
        socialSession.onBreak(now)
        gap.onShown(now)
    }

    /** "Close": go to the home screen. */
    fun goHome() {
        performGlobalAction(GLOBAL_ACTION_HOME)
    }

    override fun onUnbind(intent: android.content.Intent?): Boolean {
        // The notice is turned off both here and in onDestroy.
        Notifier.blockingOff(this)
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        if (::prefs.isInitialized) {
            // Settle the open approximation stream before the service is gone.
            commitApprox(SystemClock.elapsedRealtime())
            // Cleared so no further approximated time is attributed before Counters is flushed.
            approxPkg = null
            Counters.flush(this)
        }
        // Cleared before cleanup, so late worker replies fail the instance check in onFacts.
        instance = null
        // Removes the tick, the debounced scan and the re-check.
        handler.removeCallbacksAndMessages(null)
        // Unregistering a receiver that was never registered throws; errors are ignored so
        // teardown always completes.
        try { unregisterReceiver(screenReceiver) } catch (e: Exception) {}
        try { unregisterReceiver(packageReceiver) } catch (e: Exception) {}
        Notifier.blockingOff(this)
        super.onDestroy()
    }

    /**
     * Nothing is done on interrupt.
     */
    override fun onInterrupt() {}

    // Screen on, off and unlock.
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, i: Intent?) {
            // Unknown or null actions are ignored.
            when (i?.action) {
                Intent.ACTION_SCREEN_OFF -> onScreenOff()
                Intent.ACTION_SCREEN_ON -> onScreenOn()
                Intent.ACTION_USER_PRESENT -> onUserPresent()
            }
        }
    }

    // App installs, removals and updates.
    private val packageReceiver = PackageReceiver()

    /**
     * System UI, the framework and the default input method are not treated as a foreground app,
     * so their overlays don't end the app under them.
     */
    private fun isIgnorable(pkg: String) =
        pkg == "com.android.systemui" || pkg == "android" || pkg == AppCatalog.defaults(this).ime

    /** Apps the user excluded are not counted. */
    private fun isCountable(pkg: String): Boolean = pkg !in AppCatalog.excluded(this)

    companion object {
        // Tick period in ms; also the longest wait before a scroll-only screen gets a decision.
        private const val TICK_MS = 15_000L
        // Debounce delay for screen scans, in ms.
        private const val CHECK_DELAY_MS = 100L
        // Minimum ms between block actions sharing lastActionAt.
        private const val COOLDOWN_MS = 700L
        // Blocks closer than this many ms chain into strikes.
        private const val STRIKE_RESET_MS = 2500L
        // Minimum ms between adult blocks.
        private const val ADULT_COOLDOWN_MS = 1500L
        // Minimum ms between block toasts.
        private const val TOAST_GAP_MS = 4000L

        /** The running service, while connected. */
        var instance: BlockerService? = null
            // Written only by onServiceConnected and onDestroy.
            private set

        // Settings and installer screens are never scanned or acted on.
        private val PROTECTED_PKGS = setOf(
            "com.android.settings",
            "com.google.android.packageinstaller",
            "com.android.packageinstaller",
            "com.samsung.android.packageinstaller",
            "com.miui.securitycenter",
        )
    }
}
