/*
 * Builds the account settings panel and keeps it in step with stored account state. refresh moves
 * to the main thread, bumps a generation counter, loads a Model on Account.bg and posts draw back,
 * so only the newest load is drawn. draw sets every sub-view's visibility, text and enabled state
 * from that Model, from AuthFlow's current status and from the local signingOut and actionError
 * flags. Button handlers open dialogs, hand work to Account, Consent, Jobs or AuthFlow on
 * background executors, and redraw through refresh. Account listening runs from attach to detach,
 * and each attach also refreshes.
 */
package com.beltavex.app.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import com.beltavex.app.R
import com.beltavex.app.account.Account
import com.beltavex.app.account.AuthFlow
import com.beltavex.app.account.Consent
import com.beltavex.app.data.Kv
import com.beltavex.app.data.UsageRepo
import com.beltavex.app.jobs.Jobs

/**
 * The "Account" section: sign-in, the backup choice and the account actions.
 *
 * The view reads the account state itself, so a caller only has to add it to the
 * layout. It listens for account changes while it is attached to a window.
 */
class AccountSection(private val activity: Activity) {

    /** The view to place in the screen. */
    val view: View

    /**
     * Background work and toasts use the application context rather than the Activity.
     */
    private val app: Context = activity.applicationContext
    /**
     * Every result from a background executor is posted through this handler before it touches
     * views or the state fields below.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Looked up once in init. draw afterwards only changes their visibility, text and enabled
     * state.
     */
    private val noticeBox: View
    private val noticeText: TextView
    private val noticeDeleteStats: Button
    private val noticeOk: Button
    private val signedOutBox: View
    private val signedOutIntro: TextView
    private val signIn: Button
    private val status: TextView
    private val openAccountPage: Button
    private val signedInBox: View
    private val email: TextView
    private val signOut: Button
    private val disabledLine: TextView
    private val badEntitlementLine: TextView
    private val serverOffBox: View
    private val turnOnAgain: Button
    private val backup: Switch
    private val scopeRow: View
    private val scopeLine: TextView
    private val change: Button
    private val lastRow: View
    private val lastBackup: TextView
    private val backUpNow: Button
    private val rejectedLine: TextView
    private val history: Button
    private val manage: Button
    private val deleteAccount: Button

    /**
     * Message from the last failed action. In the status line it outranks every sign-in state
     * except signingOut, and starting a new action clears it.
     */
    private var actionError: String? = null
    /**
     * True from the sign-out confirmation until its background call returns. While set, sign-in,
     * sign-out and the backup switch are disabled.
     */
    private var signingOut = false
    /**
     * Guard that keeps showConsent to a single open dialog. The dialog's onDone callback resets
     * it.
     */
    private var consentOpen = false
    /**
     * Bumped on the main thread for each refresh. A load result is drawn only if its request
     * number still equals this value.
     */
    private var generation = 0
    /**
     * The Model last drawn, read by the sign-out and backup handlers. It is null until the first
     * successful load has been drawn.
     */
    private var model: Model? = null

    init {
        // The layout is inflated into a new FrameLayout, which becomes view, and the findViewById
        // calls below search that tree.
        val root = FrameLayout(activity)
        LayoutInflater.from(activity).inflate(R.layout.account_section, root, true)
        view = root

        noticeBox = view.findViewById(R.id.account_notice)
        noticeText = view.findViewById(R.id.account_notice_text)
        noticeDeleteStats = view.findViewById(R.id.account_notice_delete_stats)
        noticeOk = view.findViewById(R.id.account_notice_ok)

        signedOutBox = view.findViewById(R.id.account_signed_out)
        signedOutIntro = view.findViewById(R.id.account_intro)
        signIn = view.findViewById(R.id.account_sign_in)
        status = view.findViewById(R.id.account_status)
        openAccountPage = view.findViewById(R.id.account_open_account_page)

        signedInBox = view.findViewById(R.id.account_signed_in)
        email = view.findViewById(R.id.account_email)
        signOut = view.findViewById(R.id.account_sign_out)
        disabledLine = view.findViewById(R.id.account_disabled)
        badEntitlementLine = view.findViewById(R.id.account_bad_entitlement)
        serverOffBox = view.findViewById(R.id.account_server_off)
        turnOnAgain = view.findViewById(R.id.account_turn_on_again)
        backup = view.findViewById(R.id.account_backup)
        scopeRow = view.findViewById(R.id.account_scope_row)
        scopeLine = view.findViewById(R.id.account_scope)
        change = view.findViewById(R.id.account_change)
        lastRow = view.findViewById(R.id.account_last_row)
        lastBackup = view.findViewById(R.id.account_last_backup)
        backUpNow = view.findViewById(R.id.account_back_up_now)
        rejectedLine = view.findViewById(R.id.account_rejected)
        history = view.findViewById(R.id.account_history)
        manage = view.findViewById(R.id.account_manage)
        deleteAccount = view.findViewById(R.id.account_delete_account)

        signedOutIntro.setText(R.string.account_signed_out_intro_website)

        // Account changes reach this section only while it is in a window. The refresh on each
        // attach picks up anything that changed while it was detached.
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // listener is a property declared after init. This callback runs only on attach,
                // after construction has initialised it.
                Account.addListener(listener)
                refresh()
            }

            override fun onViewDetachedFromWindow(v: View) {
                Account.removeListener(listener)
            }
        })

        signIn.setOnClickListener { confirmSignIn() }
        openAccountPage.setOnClickListener { openPage("/noscroll/manage") }

        noticeOk.setOnClickListener {
            // No refresh is called here. The notice disappears only when Account notifies the
            // listener or another refresh runs.
            Account.bg.execute { Account.clearNotice(app) }
        }
        noticeDeleteStats.setOnClickListener { Companion.confirmDeleteStats(activity) }

        signOut.setOnClickListener { confirmSignOut() }
        // The drawing flag separates programmatic setChecked calls from user flips, so code can
        // set the switch without re-entering onBackupSwitch.
        backup.setOnCheckedChangeListener { _, isChecked ->
            if (!drawing) onBackupSwitch(isChecked)
        }
        // turnOnAgain opens the first-time offer. change opens the variant for changing an
        // existing choice.
        turnOnAgain.setOnClickListener { showConsent(change = false) }
        change.setOnClickListener { showConsent(change = true) }
        backUpNow.setOnClickListener { backUpNow() }
        history.setOnClickListener { downloadHistory() }
        manage.setOnClickListener { openPage("/noscroll/manage") }
        deleteAccount.setOnClickListener { Companion.confirmDeleteAccount(activity) }
    }

    /**
     * Kept as one instance, so removeListener receives the same object that addListener was given.
     */
    private val listener: () -> Unit = { refresh() }

    // What is on screen, read in the background and drawn once it is known.
    private class Model(
        val signedIn: Boolean,
        val snapshot: Account.Snapshot?,
        val notice: Account.Notice?,
        val lastBackupMs: Long?,
        val rejectedDays: Int,
    )

    /** Refreshes from the stored account state. Safe to call from any thread. */
    fun refresh() {
        /**
         * Off the main thread the call re-posts itself, so generation and the views are only ever
         * touched on the main thread.
         */
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post { refresh() }
            return
        }
        /**
         * Example: two quick refreshes get requests 1 and 2. If load 1 finishes after load 2, its
         * post sees 1 != 2 and is dropped.
         */
        val request = ++generation
        Account.bg.execute {
            // A load that throws yields null. Null is never drawn, so the screen keeps its
            // previous state.
            val m = try {
                load()
            } catch (_: Exception) {
                null
            }
            main.post {
                // Only the newest request draws.
                if (m == null || request != generation) return@post
                draw(m)
            }
        }
    }

    /**
     * Runs on Account.bg and touches no views.
     */
    private fun load(): Model {
        val signedIn = Account.isSignedIn(app)
        val snapshot = if (signedIn) Account.snapshot(app) else null
        // Sign-in counts only if a snapshot could be read, so a stored sign-in without a snapshot
        // is drawn as signed out. rejectedDays is clamped before toInt: missing becomes 0, -3
        // becomes 0 and 250000 becomes 100000.
        return Model(
            signedIn = signedIn && snapshot != null,
            snapshot = snapshot,
            notice = Account.notice(app),
            lastBackupMs = if (snapshot != null) readLong("sync_last_ok_ms") else null,
            rejectedDays = if (snapshot != null) {
                (readLong("sync_rejected") ?: 0L).coerceIn(0L, 100000L).toInt()
            } else 0,
        )
    }

    // A value that cannot be read counts as missing.
    private fun readLong(key: String): Long? = try {
        Kv.getLong(app, key)
    } catch (_: Exception) {
        null
    }

    /**
     * True only around programmatic writes to backup.isChecked. The switch listener ignores any
     * change made while it is set.
     */
    private var drawing = false

    /**
     * Stores m as model first, so click handlers later act on what is on screen.
     */
    private fun draw(m: Model) {
        model = m
        val flow = AuthFlow.status
        // A Redeeming flow counts as signing in, which disables the sign-in button.
        val signing = flow is AuthFlow.Status.Redeeming

        // The notice shows only while signed out.
        val notice = if (m.signedIn) null else m.notice
        // Only the SITE notice offers deleting stats. Every other notice shows the vault error
        // text.
        noticeBox.visibility = if (notice != null) View.VISIBLE else View.GONE
        if (notice != null) {
            noticeText.setText(
                if (notice == Account.Notice.SITE) R.string.account_signed_out_by_site
                else R.string.account_error_vault,
            )
            // "Delete the stats on this phone" is offered only when the website
            // ended the session.
            noticeDeleteStats.visibility =
                if (notice == Account.Notice.SITE) View.VISIBLE else View.GONE
        }

        signedOutBox.visibility = if (m.signedIn) View.GONE else View.VISIBLE
        signIn.isEnabled = !signing && !signingOut
        // The when order is a priority: signingOut, then an action error, then signed in (no
        // status), then the AuthFlow states. Example: signed out, no actionError and a Failed flow
        // with TOO_MANY_DEVICES gives the problem text, warning colour and the page link. The same
        // failure while signed in shows nothing.
        val (statusText, statusWarn, statusLink) = when {
            signingOut -> Triple(activity.getString(R.string.account_signing_out), false, false)
            actionError != null -> Triple(actionError, true, false)
            m.signedIn -> Triple(null, false, false)
            flow is AuthFlow.Status.InBrowser ->
                Triple(activity.getString(R.string.account_finish_in_browser), false, false)
            signing -> Triple(activity.getString(R.string.account_signing_in), false, false)
            flow is AuthFlow.Status.Failed -> Triple(
                problemText(flow.problem),
                true,
                flow.problem == AuthFlow.Problem.TOO_MANY_DEVICES,
            )
            else -> Triple(null, false, false)
        }
        status.text = statusText ?: ""
        // A null status leaves the view empty and hidden.
        status.visibility = if (statusText == null) View.GONE else View.VISIBLE
        status.setTextColor(activity.getColor(if (statusWarn) R.color.warn else R.color.muted))
        // Offered only for too many devices, where there is something to do on a
        // page. Otherwise the sentence has already said what to do.
        openAccountPage.visibility = if (statusLink) View.VISIBLE else View.GONE

        val snapshot = m.snapshot
        // When signed out, draw returns here, before the consent offer at the end can fire.
        if (!m.signedIn || snapshot == null) {
            signedInBox.visibility = View.GONE
            return
        }
        signedInBox.visibility = View.VISIBLE
        // justSignedIn only chooses between two wordings. Both take the email as their argument.
        email.text = activity.getString(
            if (AuthFlow.justSignedIn) R.string.account_signed_in_not_you
            else R.string.account_signed_in_as,
            snapshot.email,
        )
        signOut.isEnabled = !signingOut

        disabledLine.visibility = if (snapshot.disabled) View.VISIBLE else View.GONE
        badEntitlementLine.visibility = View.GONE

        val consent = snapshot.consent
        // The box shows only when consent reports serverOff while backup is off. With backup on it
        // stays hidden even if serverOff is set.
        val serverOff = consent.serverOff && !consent.on
        serverOffBox.visibility = if (serverOff) View.VISIBLE else View.GONE

        // Bracketing setChecked with drawing keeps the switch listener from treating this change
        // as a user flip.
        drawing = true
        backup.isChecked = consent.on
        drawing = false
        // On a disabled account the backup can still be turned off, but not on.
        backup.isEnabled = !signingOut && (consent.on || !snapshot.disabled)

        // The scope and last-backup rows show only with backup on, though their texts are set in
        // every case.
        scopeRow.visibility = if (consent.on) View.VISIBLE else View.GONE
        scopeLine.text = scopeText(consent)

        lastRow.visibility = if (consent.on) View.VISIBLE else View.GONE
        lastBackup.text = lastBackupText(m.lastBackupMs)
        // The rejected line needs backup on and at least one day. The count both selects the
        // plural form and fills the number.
        if (consent.on && m.rejectedDays > 0) {
            rejectedLine.text = activity.resources.getQuantityString(
                R.plurals.account_days_rejected, m.rejectedDays, m.rejectedDays,
            )
            rejectedLine.visibility = View.VISIBLE
        } else {
            rejectedLine.visibility = View.GONE
        }

        // The history button shows only when the snapshot reports more than zero other phones.
        history.visibility = if (snapshot.otherPhones > 0) View.VISIBLE else View.GONE

        // The backup offer is made here, once, when AuthFlow says it is due.
        if (!consent.on && AuthFlow.takeConsentDue()) {
            // Because of &&, takeConsentDue is not called while backup is on. When it returns
            // true, the offer opens from here.
            showConsent(change = false)
        }
    }

    /**
     * TOO_MANY_DEVICES uses DEVICE_CAP_SHOWN both to pick the plural form and as the number in the
     * sentence.
     */
    private fun problemText(problem: AuthFlow.Problem): String = when (problem) {
        AuthFlow.Problem.EXPIRED -> activity.getString(R.string.account_error_expired)
        AuthFlow.Problem.INVALID_GRANT -> activity.getString(R.string.account_error_invalid_grant)
        AuthFlow.Problem.TOO_MANY_DEVICES -> activity.resources.getQuantityString(
            R.plurals.account_error_too_many_devices, AuthFlow.DEVICE_CAP_SHOWN, AuthFlow.DEVICE_CAP_SHOWN,
        )
        AuthFlow.Problem.ACCOUNT_DISABLED -> activity.getString(R.string.account_error_disabled)
        AuthFlow.Problem.NOT_AVAILABLE -> activity.getString(R.string.account_error_not_available)
        AuthFlow.Problem.UNREACHABLE -> activity.getString(R.string.account_error_unreachable)
        AuthFlow.Problem.NO_BROWSER -> activity.getString(R.string.account_no_browser)
        AuthFlow.Problem.VAULT -> activity.getString(R.string.account_error_vault)
    }

    /**
     * "all" and "totals" have fixed texts. Any other scope value is described by the size of
     * ackTracked, so three entries pick the plural form with 3.
     */
    private fun scopeText(consent: Account.ConsentRecord): String = when (consent.scope) {
        "all" -> activity.getString(R.string.account_scope_all)
        "totals" -> activity.getString(R.string.account_scope_totals)
        else -> activity.resources.getQuantityString(
            R.plurals.account_scope_tracked,
            consent.ackTracked.size,
            consent.ackTracked.size,
        )
    }

    private fun lastBackupText(lastMs: Long?): String {
        // Null, zero and negative timestamps all read as no backup yet.
        if (lastMs == null || lastMs <= 0) return activity.getString(R.string.account_no_backup_yet)
        val now = System.currentTimeMillis()
        // minOf turns a timestamp later than now into now, so a backup is never shown in the
        // future. Times are given to minute resolution.
        val relative = DateUtils.getRelativeTimeSpanString(
            minOf(lastMs, now),
            now,
            DateUtils.MINUTE_IN_MILLIS,
        )
        return activity.getString(R.string.account_last_backup, relative)
    }

    // ------------------------------------------------------------------ actions

    private fun confirmSignIn() {
        // Clearing the error shows on the next draw, not immediately.
        actionError = null
        if (!canShowDialog()) return
        // The two sign-in choices differ only in the plainBrowser flag passed to
        // AuthFlow.openSignIn.
        AlertDialog.Builder(activity)
            .setTitle(R.string.account_sign_in)
            .setMessage(R.string.account_sign_in_explainer)
            .setPositiveButton(R.string.account_continue) { _, _ ->
                AuthFlow.openSignIn(activity, plainBrowser = false)
            }
            .setNeutralButton(R.string.account_open_in_browser) { _, _ ->
                AuthFlow.openSignIn(activity, plainBrowser = true)
            }
            .setNegativeButton(R.string.account_cancel, null)
            .show()
    }

    private fun confirmSignOut() {
        actionError = null
        if (!canShowDialog()) return
        // Uses the consent from the last drawn model, or null if nothing has been drawn yet.
        val owed = Account.owesBackupDelete(model?.snapshot?.consent)

        // The dialog body is built in code, with sizes converted through dp.
        val pad = dp(24)
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, dp(8), pad, 0)
        }
        val text = TextView(activity).apply {
            setText(R.string.account_sign_out_text)
            setTextColor(activity.getColor(R.color.text))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        }
        // When a delete is owed, the box starts checked and is locked, so the user cannot uncheck
        // it.
        val deleteBackup = CheckBox(activity).apply {
            setText(R.string.account_sign_out_delete_backup)
            setTextColor(activity.getColor(R.color.text))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            minHeight = dp(48)
            isChecked = owed
            isEnabled = !owed
        }
        content.addView(text)
        content.addView(deleteBackup)
        if (owed) {
            content.addView(TextView(activity).apply {
                setText(R.string.account_sign_out_delete_owed)
                setTextColor(activity.getColor(R.color.muted))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            })
        }

        // owed is ORed in, so an owed delete is requested whatever the checkbox holds.
        AlertDialog.Builder(activity)
            .setTitle(R.string.account_sign_out_title)
            .setView(content)
            .setNegativeButton(R.string.account_cancel, null)
            .setPositiveButton(R.string.account_sign_out) { _, _ ->
                signOutNow(deleteBackup = owed || deleteBackup.isChecked)
            }
            .show()
    }

    private fun signOutNow(deleteBackup: Boolean) {
        // signingOut is set and the current model redrawn at once, so the buttons are disabled
        // before the call starts.
        signingOut = true
        actionError = null
        model?.let { draw(it) }
        // The sign-out call runs on Account.io, not on Account.bg like the loads.
        Account.io.execute {
            var serverGone = false
            try {
                // An exception leaves serverGone false, which leads to the isSignedIn check below.
                serverGone = Account.signOut(app, deleteBackup)
            } catch (_: Exception) {
            }
            // A failed sign-out is an error only if the phone is still signed in.
            val stillSignedIn = !serverGone && try {
                // When signOut returned true this check is skipped. A check that throws counts as
                // still signed in, which shows the unreachable error.
                Account.isSignedIn(app)
            } catch (_: Exception) {
                true
            }
            // Outcomes: serverGone gives no error. Not gone but signed out gives no error. Not
            // gone and signed in, or a failed check, shows the unreachable error. The flags are
            // reset before refresh, so the redraw sees them.
            main.post {
                signingOut = false
                actionError = if (stillSignedIn) {
                    activity.getString(R.string.account_error_unreachable)
                } else null
                refresh()
            }
        }
    }

    /**
     * Reached only for user flips, because programmatic changes set drawing first.
     */
    private fun onBackupSwitch(isChecked: Boolean) {
        val m = model ?: return
        val snapshot = m.snapshot ?: return
        // Without a drawn model and snapshot there is nothing to compare against, so the flip is
        // left alone.
        val consent = snapshot.consent
        // The switch is wherever the state is, until a dialog says otherwise.
        drawing = true
        backup.isChecked = consent.on
        drawing = false
        actionError = null

        // Turning on opens the consent offer and turning off opens the keep-or-delete choice. A
        // flip that already matches the stored state does nothing.
        when {
            isChecked && !consent.on -> showConsent(change = false)
            !isChecked && consent.on -> confirmTurnOff()
        }
    }

    private fun confirmTurnOff() {
        if (!canShowDialog()) return
        // Both buttons turn backup off and differ only in deleteSynced. Dismissing the dialog
        // leaves backup on, and neither button calls refresh.
        AlertDialog.Builder(activity)
            .setMessage(R.string.account_turn_off_title)
            .setNegativeButton(R.string.account_keep_it) { _, _ ->
                Consent.turnOff(app, deleteSynced = false)
            }
            .setPositiveButton(R.string.account_delete_it_too) { _, _ ->
                Consent.turnOff(app, deleteSynced = true)
            }
            .show()
    }

    private fun showConsent(change: Boolean) {
        // Stops a second dialog, for example draw's automatic offer arriving while a switch flip
        // has already opened one.
        if (consentOpen || !canShowDialog()) return
        consentOpen = true
        // Whatever the outcome, the guard is cleared and the section refreshed.
        val onDone: (Boolean) -> Unit = { granted ->
            consentOpen = false
            // Declining the offer dismisses the server-off notice.
            if (!granted && !change) {
                Account.bg.execute { Consent.dismissServerOff(app) }
            }
            refresh()
        }
        if (change) {
            ConsentDialog.showChange(activity, onDone)
        } else {
            ConsentDialog.show(activity, onDone)
        }
    }

    private fun backUpNow() {
        // An exception counts as not queued, and then no message is shown.
        Account.bg.execute {
            val queued = try {
                Jobs.syncSoon(app)
            } catch (_: Exception) {
                false
            }
            if (queued) main.post { toast(app, R.string.account_back_up_soon) }
        }
    }

    private fun downloadHistory() {
        Account.bg.execute {
            try {
                // The history_done key is deleted before queueing. A failed delete is ignored and
                // queueing still goes ahead.
                Kv.delete(app, "history_done")
            } catch (_: Exception) {
            }
            val queued = try {
                Jobs.downloadHistory(app)
            } catch (_: Exception) {
                false
            }
            if (queued) main.post { toast(app, R.string.account_history_soon) }
        }
    }

    private fun openPage(path: String) {
        // When AuthFlow cannot open the page, the no-browser toast is shown instead.
        if (!AuthFlow.openPage(activity, path)) toast(app, R.string.account_no_browser)
    }

    /**
     * While the activity is finishing or destroyed, the action is dropped without any message.
     */
    private fun canShowDialog(): Boolean = !activity.isFinishing && !activity.isDestroyed

    /**
     * Rounds to the nearest pixel: 24 at density 1.33 gives 31.92 + 0.5 = 32.42, which becomes 32.
     */
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * These members take the activity as a parameter and need no instance. The click handlers
     * above call them.
     */
    companion object {
        private fun toast(context: Context, resId: Int) {
            // Uses the application context, so a toast posted after the screen has gone does not
            // depend on the activity.
            Toast.makeText(context.applicationContext, resId, Toast.LENGTH_SHORT).show()
        }

        /**
         * Opens the website's delete account page, with a "continue" dialog in
         * front of it so it is not opened by accident.
         */
        fun confirmDeleteAccount(activity: Activity) {
            // Same liveness check as canShowDialog, repeated here because the companion has no
            // instance.
            if (activity.isFinishing || activity.isDestroyed) return
            AlertDialog.Builder(activity)
                .setTitle(R.string.account_delete_account)
                .setMessage(R.string.account_delete_account_text)
                .setNegativeButton(R.string.account_cancel, null)
                .setPositiveButton(R.string.account_continue) { _, _ ->
                    if (!AuthFlow.openPage(activity, "/noscroll/manage#delete")) {
                        // Only reached when AuthFlow.openPage returns false.
                        toast(activity, R.string.account_no_browser)
                    }
                }
                .show()
        }

        /**
         * "Delete the stats on this phone": after confirmation deletes all stats
         * and clears the notice.
         */
        fun confirmDeleteStats(activity: Activity) {
            if (activity.isFinishing || activity.isDestroyed) return
            val app = activity.applicationContext
            AlertDialog.Builder(activity)
                .setMessage(R.string.account_delete_stats_confirm)
                .setNegativeButton(R.string.account_cancel, null)
                .setPositiveButton(R.string.account_delete) { _, _ ->
                    Account.bg.execute {
                        // If deleting throws, the notice is kept. clearNotice runs only after the
                        // stats were deleted.
                        try {
                            UsageRepo.deleteAllStats(app)
                        } catch (_: Exception) {
                            return@execute
                        }
                        // Unlike the delete above, an exception from clearNotice is not caught
                        // here.
                        Account.clearNotice(app)
                    }
                }
                .show()
        }
    }
}
