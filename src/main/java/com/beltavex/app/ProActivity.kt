/*
 * Shows the Pro screen: a background read of the Pro status becomes a Model, which draw() turns
 * into the status line, refresh progress and the trial-ended notice, and, when Pro.sells, a plan
 * list to pick from before checkout opens on the site. reload() tags each read with a generation
 * number so that only the newest result is drawn. refreshNow() and loadPlans() run the account
 * refresh and the plan fetch in the background and redraw through draw() and drawPlans(). An
 * Account listener and every onResume trigger reload(), and the selected plan and notice flag are
 * kept across rotation in the saved state.
 */
package com.beltavex.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import com.beltavex.app.account.Account
import com.beltavex.app.account.AuthFlow
import com.beltavex.app.ui.Insets

/**
 * The Pro screen: the current Pro status, the feature list, the plans on sale (when this
 * build sells them), sign-in and checkout on the site.
 */
class ProActivity : Activity() {

    /**
     * Holds the intent extra name and the saved-state keys; the extra is public so other code can
     * build the trial-end intent.
     */
    companion object {
        /** Opens this screen because the trial just ended. */
        const val EXTRA_TRIAL_ENDED = "com.beltavex.app.extra.TRIAL_ENDED"
        private const val STATE_PLAN = "pro.plan"
        private const val STATE_NOTICE = "pro.notice"

        /** An intent that opens this screen with the trial-ended notice prepared. */
        fun trialEndIntent(context: Context): Intent =
            Intent(context, ProActivity::class.java)
                .putExtra(EXTRA_TRIAL_ENDED, true)
    }

    /**
     * Brings results from background work back to the main thread, where the views and the fields
     * below are changed.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Each reload() takes ++generation as its ticket, and a finished read is drawn only if its
     * ticket still matches. For example, reloads with tickets 1 and 2: if read 1 finishes last, 1
     * != 2 and it is dropped.
     */
    private var generation = 0
    /**
     * The last drawn Model, redrawn as is by refreshNow to update progress text without a new
     * read; null until the first read lands.
     */
    private var model: Model? = null
    /**
     * Guards refreshNow against overlapping refreshes and disables the refresh button meanwhile.
     */
    private var refreshing = false
    /**
     * Set only when the account snapshot after a refresh reports lastStatusOk == false.
     */
    private var refreshFailed = false

    // A link that brought us here already refreshed the account; the due refresh on
    // the following resume is skipped once.
    private var skipDueRefresh = false

    /**
     * The list last inflated into planList; rows are rebuilt only when the new list is not equal
     * to it.
     */
    private var shownPlans: List<Plan>? = null

    /** True only while on screen. */
    private var inFront = false
    /**
     * Id of the chosen plan; drawPlans clears it when the id is not in the current list and then
     * defaults it to the plan marked best.
     */
    private var selectedPlan: String? = null
    /**
     * Last successfully fetched plans; a failed fetch leaves this value in place.
     */
    private var plans: Plans? = null
    private var plansLoading = false
    private var plansFailed = false

    /** The trial-ended notice is showing (kept across rotation). */
    private var showNotice = false

    /** The launching intent carried the trial-end extra. */
    private var trialEnded = false

    /**
     * Kept in a field so the same instance is passed to Account.addListener and
     * Account.removeListener.
     */
    private val listener: () -> Unit = { reload() }

    private lateinit var status: TextView
    private lateinit var buildLine: TextView
    private lateinit var notice: TextView
    private lateinit var progress: TextView
    private lateinit var refresh: Button
    private lateinit var manage: Button

    private lateinit var signInBox: View
    private lateinit var plansBox: View
    private lateinit var plansStatus: TextView
    private lateinit var plansRetry: Button
    private lateinit var planList: LinearLayout
    private lateinit var plansNote: View
    private lateinit var continueButton: Button
    private lateinit var freeNote: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pro)
        Insets.apply(findViewById(android.R.id.content))

        status = findViewById(R.id.pro_status)
        buildLine = findViewById(R.id.pro_build_line)
        notice = findViewById(R.id.pro_notice)
        progress = findViewById(R.id.pro_progress)
        refresh = findViewById(R.id.pro_refresh)
        manage = findViewById(R.id.pro_manage)

        signInBox = findViewById(R.id.pro_sign_in_box)
        plansBox = findViewById(R.id.pro_plans)
        plansStatus = findViewById(R.id.pro_plans_status)
        plansRetry = findViewById(R.id.pro_plans_retry)
        planList = findViewById(R.id.pro_plan_list)
        plansNote = findViewById(R.id.pro_plans_note)
        continueButton = findViewById(R.id.pro_continue)
        freeNote = findViewById(R.id.pro_free_note)

        // Rotation keeps the selected plan and the notice.
        selectedPlan = savedInstanceState?.getString(STATE_PLAN)
        // With no saved state the call gives null, and null == true is false.
        showNotice = savedInstanceState?.getBoolean(STATE_NOTICE) == true
        // Not saved; a recreated activity reads it again from its intent.
        trialEnded = isTrialEndIntent(intent)

        refresh.setOnClickListener { refreshNow() }
        manage.setOnClickListener { if (!Pro.openManagePlan(this)) toast(R.string.pro_no_browser) }
        findViewById<Button>(R.id.pro_sign_in).setOnClickListener { confirmSignIn() }
        plansRetry.setOnClickListener { loadPlans() }
        continueButton.setOnClickListener { continueOnSite() }
        findViewById<Button>(R.id.pro_close).setOnClickListener { finish() }

        freeNote.visibility = View.GONE
        findViewById<TextView>(R.id.pro_title).setText(R.string.pro_title_website)
        findViewById<TextView>(R.id.pro_features_title)
            .setText(R.string.pro_features_title_website)
        showFeatureLines()

        // Paired with removeListener in onDestroy.
        Account.addListener(listener)

        // Plans are fetched once per creation; later attempts come from the retry button.
        if (Pro.sells) loadPlans()

        // Only on first creation, since a recreated activity gets the same link intent again.
        // skipDueRefresh stops onResume from calling refreshIfDue right after this refresh.
        if (savedInstanceState == null && isProLink(intent)) {
            skipDueRefresh = true
            refreshNow()
        }
    }

    /** Picks the feature lines that match what this Android version can do. */
    private fun showFeatureLines() {
        findViewById<TextView>(R.id.pro_feature_focus).setText(
            if (Build.VERSION.SDK_INT >= 29) R.string.pro_feature_focus
            else R.string.pro_feature_focus_no_dnd,
        )
        findViewById<TextView>(R.id.pro_feature_bedtime).setText(
            when {
                // Three tiers: 35 and up gets the full bedtime line, 29 to 34 the DND variant,
                // lower versions the basic one; SDK 33 shows pro_feature_bedtime_dnd.
                Build.VERSION.SDK_INT >= 35 -> R.string.pro_feature_bedtime
                Build.VERSION.SDK_INT >= 29 -> R.string.pro_feature_bedtime_dnd
                else -> R.string.pro_feature_bedtime_basic
            },
        )
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later getIntent calls then see this newer intent.
        setIntent(intent)
        // Only ever sets the flag; an intent without the extra leaves an earlier true alone.
        if (isTrialEndIntent(intent)) trialEnded = true
        // skipDueRefresh is not set here, so the following onResume may still call refreshIfDue.
        if (isProLink(intent)) refreshNow()
    }

    override fun onResume() {
        super.onResume()
        inFront = true
        // inFront is set first so this read is allowed to check whether the notice is due.
        reload()
        if (skipDueRefresh) skipDueRefresh = false
        else Pro.refreshIfDue(this) { reload() }
    }

    override fun onPause() {
        // Cleared before super so results arriving after this no longer mark the notice as seen.
        inFront = false
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_PLAN, selectedPlan)
        outState.putBoolean(STATE_NOTICE, showNotice)
    }

    override fun onDestroy() {
        Account.removeListener(listener)
        super.onDestroy()
    }

    private fun reload() {
        // Nothing is scheduled once the activity is destroyed.
        if (isDestroyed) return
        val ticket = ++generation
        val appContext = applicationContext
        // The trial-end notice is only checked while the screen is in front.
        val checkNotice = inFront
        try {
            Account.bg.execute {
                // Any exception while reading yields null, and nothing is drawn for that read.
                val loaded = try {
                    Model(
                        signedIn = false,
                        status = Pro.status(appContext),
                        notice = checkNotice && Pro.trialEndNoticeDue(appContext),
                    )
                } catch (_: Exception) {
                    null
                }
                // Dropped if a newer reload started or the activity was destroyed in the meantime.
                main.post {
                    if (loaded != null && ticket == generation && !isDestroyed) drawRead(loaded)
                }
            }
        } catch (_: RuntimeException) {
            // The worker could not be scheduled: keep whatever is drawn.
        }
    }

    /**
     * The notice may be turned on or marked seen only while in front and not finishing.
     */
    private fun canSeeNotice(): Boolean = inFront && !isFinishing

    /** Turns the notice on when it is due (or the trial ended on a free account) and the screen is visible. */
    private fun drawRead(m: Model) {
        // Once set, showNotice stays true for this screen and its saved state; draw shows the
        // notice only while the status is Free.
        if (canSeeNotice() && (m.notice || (trialEnded && m.status is ProStatus.Free))) {
            showNotice = true
        }
        draw(m)
    }

    private fun draw(m: Model) {
        model = m
        // Only ProStatus.OnAccount counts as paid; it hides the plans box and is required for the
        // manage button.
        val paid = m.status is ProStatus.OnAccount

        status.text = Pro.statusText(this, m.status)

        // The build line is always emptied and hidden.
        buildLine.text = ""
        buildLine.visibility = View.GONE

        notice.visibility =
            if (showNotice && m.status is ProStatus.Free) View.VISIBLE else View.GONE
        // The notice counts as seen only when it is actually on screen.
        if (notice.visibility == View.VISIBLE && canSeeNotice()) {
            Pro.trialEndNoticeSeen(this)
        }

        // The refresh button needs a signed-in model.
        val hasAccount = m.signedIn
        refresh.visibility = if (hasAccount) View.VISIBLE else View.GONE
        refresh.isEnabled = !refreshing

        manage.visibility =
            if (Pro.sells && paid && hasAccount) View.VISIBLE else View.GONE

        signInBox.visibility = View.GONE

        // The checking text wins over unreachable. For example, refreshing true and refreshFailed
        // true shows checking in the muted colour.
        val detail: String? = when {
            refreshing -> getString(R.string.pro_checking)
            refreshFailed && hasAccount -> getString(R.string.pro_unreachable)
            else -> null
        }
        progress.text = detail ?: ""
        progress.visibility = if (detail != null) View.VISIBLE else View.GONE
        // The warn colour applies only to a failed refresh that is no longer running.
        progress.setTextColor(
            getColor(if (refreshFailed && !refreshing) R.color.warn else R.color.muted)
        )

        // drawPlans still runs when the box is hidden, so the selection and rows stay current.
        plansBox.visibility = if (Pro.sells && !paid) View.VISIBLE else View.GONE
        drawPlans()
    }

    /** Asks the server for the account's current state; a failed call is shown as unreachable. */
    private fun refreshNow() {
        // A second tap during a refresh is ignored.
        if (refreshing) return
        refreshing = true
        refreshFailed = false
        // Redraws the cached model at once to show the checking text and the disabled button.
        model?.let { draw(it) }
        val appContext = applicationContext
        Account.refreshAsync(appContext) {
            refreshing = false
            // Only an explicit false counts as failure; a null snapshot, a true or null
            // lastStatusOk, or a RuntimeException leave refreshFailed false.
            refreshFailed = try {
                Account.snapshot(appContext)?.lastStatusOk == false
            } catch (_: RuntimeException) {
                false
            }
            // Draws the cleared refreshing state, then reads the status again for the refreshed
            // account.
            if (!isDestroyed) {
                model?.let { draw(it) }
                reload()
            }
        }
    }

    /** Explains the sign-in before handing off to the browser. */
    private fun confirmSignIn() {
        // No dialog is built for an activity that is finishing or already destroyed.
        if (isFinishing || isDestroyed) return
        AlertDialog.Builder(this)
            .setTitle(R.string.account_sign_in)
            .setMessage(R.string.account_sign_in_explainer)
            .setPositiveButton(R.string.account_continue) { _, _ -> openSignIn(false) }
            .setNeutralButton(R.string.account_open_in_browser) { _, _ -> openSignIn(true) }
            .setNegativeButton(R.string.account_cancel, null)
            .show()
    }

    private fun openSignIn(plainBrowser: Boolean) {
        // On success there is nothing more to do; a failure looks at AuthFlow.status for the
        // cause.
        if (AuthFlow.openSignIn(this, plainBrowser)) return
        // NO_BROWSER gets its own toast; any other problem, or a status that is not Failed, shows
        // the unreachable message.
        val problem = (AuthFlow.status as? AuthFlow.Status.Failed)?.problem
        toast(
            if (problem == AuthFlow.Problem.NO_BROWSER) R.string.account_no_browser
            else R.string.account_error_unreachable
        )
    }

    /** Fetches the plan list off the main thread; retries are manual and a failed
     *  fetch keeps whatever list we had. */
    private fun loadPlans() {
        // A no-op when this build does not sell or a fetch is already running.
        if (!Pro.sells || plansLoading) return
        plansLoading = true
        plansFailed = false
        // Shows the loading message at once, but only if no plans are loaded yet.
        drawPlans()
        val appContext = applicationContext
        try {
            Account.io.execute {
                val loaded = try {
                    Pro.loadPlans(appContext)
                } catch (_: Exception) {
                    null
                }
                main.post {
                    plansLoading = false
                    // State is updated even after destroy; only the drawing is skipped.
                    if (loaded == null) plansFailed = true else plans = loaded
                    if (!isDestroyed) drawPlans()
                }
            }
        } catch (_: RuntimeException) {
            // Could not schedule the fetch: it counts as failed right away, so the retry button
            // shows.
            plansLoading = false
            plansFailed = true
            drawPlans()
        }
    }

    private fun drawPlans() {
        if (!Pro.sells) return
        val loaded = plans
        val list = loaded?.plans ?: emptyList()
        // Checked in order: loading, failed, empty. With cached plans and a failed retry no
        // message or retry shows, and the old list stays.
        val message = when {
            loaded == null && plansLoading -> getString(R.string.pro_plans_loading)
            loaded == null && plansFailed -> getString(R.string.pro_plans_failed)
            loaded != null && list.isEmpty() -> getString(R.string.pro_plans_off)
            else -> null
        }
        plansStatus.text = message ?: ""
        plansStatus.visibility = if (message != null) View.VISIBLE else View.GONE
        plansRetry.visibility =
            if (loaded == null && plansFailed && !plansLoading) View.VISIBLE else View.GONE

        // A stale id is cleared, then the first plan marked best is chosen; with none marked best
        // the selection stays null and continue is disabled.
        if (selectedPlan != null && list.none { it.id == selectedPlan }) selectedPlan = null
        if (selectedPlan == null) selectedPlan = list.firstOrNull { it.best }?.id

        // Rebuilding rows only on change keeps redraws from replacing the existing rows every
        // time.
        if (list != shownPlans) {
            planList.removeAllViews()
            for (plan in list) planList.addView(planRow(plan))
            shownPlans = list
        }
        // With no plans, the note and continue button are hidden.
        plansNote.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
        continueButton.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
        markSelected()
    }

    private fun planRow(plan: Plan): View {
        // Inflated against planList for its layout params but not attached; drawPlans adds it.
        val row = layoutInflater.inflate(R.layout.row_plan, planList, false)
        val label =
            if (plan.best) getString(R.string.pro_best_value, plan.label) else plan.label
        // The tag carries the plan id that markSelected and the accessibility delegate compare
        // with selectedPlan.
        row.tag = plan.id
        row.findViewById<TextView>(R.id.plan_title).text = label
        row.findViewById<TextView>(R.id.plan_price).text = plan.price
        val note = row.findViewById<TextView>(R.id.plan_note)
        note.text = plan.note
        note.visibility = if (plan.note.isEmpty()) View.GONE else View.VISIBLE

        row.contentDescription = getString(R.string.pro_plan_row, label, plan.price, plan.note)
        // The row announces itself as a radio button, checked when its plan is selected.
        row.accessibilityDelegate = object : View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityNodeInfo(
                host: View,
                info: AccessibilityNodeInfo,
            ) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.className = RadioButton::class.java.name
                info.isCheckable = true
                // Reads selectedPlan each time the node is built, so it follows later taps.
                info.isChecked = host.tag == selectedPlan
            }
        }
        row.setOnClickListener {
            selectedPlan = plan.id
            markSelected()
        }
        return row
    }

    private fun markSelected() {
        // Checks the radio of the row whose tag matches selectedPlan and clears the rest.
        for (i in 0 until planList.childCount) {
            val row = planList.getChildAt(i)
            row.findViewById<RadioButton>(R.id.plan_radio).isChecked =
                row.tag == selectedPlan
        }
        continueButton.isEnabled = selectedPlan != null
        // Half opacity marks the disabled state.
        continueButton.alpha = if (continueButton.isEnabled) 1f else 0.5f
    }

    /** Opens the checkout for the selected plan on the site. */
    private fun continueOnSite() {
        val id = selectedPlan ?: return
        // A false return from startCheckout shows the no-browser toast.
        if (!Pro.startCheckout(this, id)) toast(R.string.pro_no_browser)
    }

    private fun isProLink(intent: Intent?): Boolean {
        val data = intent?.data ?: return false
        return intent.action == Intent.ACTION_VIEW
            && data.scheme == "noscroll" && data.host == "pro"
    }

    /** A missing or unreadable extra counts as `false`. */
    private fun isTrialEndIntent(intent: Intent?): Boolean = try {
        intent?.getBooleanExtra(EXTRA_TRIAL_ENDED, false) ?: false
    } catch (_: RuntimeException) {
        false
    }

    private fun toast(text: Int) {
        Toast.makeText(applicationContext, text, Toast.LENGTH_SHORT).show()
    }

    /**
     * One background read: sign-in state, Pro status and whether the notice is due, handed to the
     * main thread whole.
     */
    private class Model(
        val signedIn: Boolean,
        val status: ProStatus,
        /** The trial-ended notice is due. */
        val notice: Boolean,
    )
}
