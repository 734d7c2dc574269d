/*
 * Shows the account's plan status in a vertical block and hides or shows the notice, progress text
 * and plan buttons to match it. Attaching the view registers an account listener and calls
 * refresh, which posts load to the main thread. load builds a Model from Pro on Account.bg and
 * posts it back, where it is drawn only if no newer load has started since. draw turns the Model
 * plus the local refresh flags into texts and visibilities. The notice flag survives recreation
 * through saveState and restoreState.
 */
package com.beltavex.app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.beltavex.app.Pro
import com.beltavex.app.ProActivity
import com.beltavex.app.ProStatus
import com.beltavex.app.R
import com.beltavex.app.account.Account

/**
 * The Pro section: shows the plan status, a one-time trial-ended notice,
 * and buttons to see plans, manage the plan or refresh the status.
 */
class ProSection(private val activity: Activity) {
    private val app = activity.applicationContext
    private val main = Handler(Looper.getMainLooper())

    val view: View = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val status = text(17f, R.color.text, bold = true, live = true)
    private val buildLine = text(14f, R.color.muted)
    private val notice = text(14f, R.color.warn).apply { setText(R.string.pro_trial_ended) }
    private val progress = text(14f, R.color.muted, live = true)
    private val buttons = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
    private val seePlans = button(R.string.pro_see_plans)
    private val managePlan = button(R.string.pro_manage_plan)
    private val refreshButton = button(R.string.pro_refresh)

    // Built on the background executor, drawn on the main thread.
    private class Model(val signedIn: Boolean, val status: ProStatus, val notice: Boolean)

    /**
     * The last drawn Model, redrawn when only local flags change; while null, restoreState and
     * refreshNow redraw nothing.
     */
    private var model: Model? = null
    /**
     * Once set true it is never cleared here; it is what saveState writes to the bundle.
     */
    private var showNotice = false
    private var refreshing = false
    private var refreshFailed = false
    /**
     * Each load increments this counter. A result whose captured number no longer matches is
     * dropped: if loads 1 and 2 were started, the result of 1 arriving after 2 began is ignored.
     */
    private var generation = 0

    // One stable lambda, so the unregister on detach removes the same
    // listener that the attach registered.
    private val listener = { refresh() }

    init {
        // Smart cast so addView is callable; view is declared as a plain View.
        view as LinearLayout
        view.addView(status, wide())
        view.addView(buildLine, wide(4))
        view.addView(notice, wide(8))
        view.addView(progress, wide(8))
        buttons.addView(seePlans)
        buttons.addView(managePlan)
        buttons.addView(refreshButton)
        view.addView(buttons, wide(4))

        // Everything except the status line starts hidden until the first draw decides.
        listOf(buildLine, notice, progress, seePlans, managePlan, refreshButton)
            .forEach { it.visibility = View.GONE }

        // The account listener is held only while attached, and each attach also reloads.
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                Account.addListener(listener)
                refresh()
            }

            override fun onViewDetachedFromWindow(v: View) {
                Account.removeListener(listener)
            }
        })

        seePlans.setOnClickListener { openPlans() }
        managePlan.setOnClickListener {
            if (!Pro.openManagePlan(activity)) toast(R.string.pro_no_browser)
        }
        refreshButton.setOnClickListener { refreshNow() }
    }

    /**
     * Posting defers load to the main thread, so this may be called from listener or callback
     * threads and generation is only touched on main.
     */
    fun refresh() {
        main.post { load() }
    }

    fun saveState(outState: Bundle) {
        outState.putBoolean(STATE_NOTICE, showNotice)
    }

    /**
     * Only a saved true changes anything; a null bundle or false leaves the current flag as it is.
     */
    fun restoreState(savedState: Bundle?) {
        if (savedState?.getBoolean(STATE_NOTICE) == true) {
            showNotice = true
            model?.let { draw(it) }
        }
    }

    private fun load() {
        val gen = ++generation
        // Captured on the main thread so the background job does not
        // have to touch the view.
        val shown = view.isShown
        // Both the executor submission and the posted result are guarded so that a failed load
        // leaves the previous drawing in place.
        try {
            Account.bg.execute {
                // An exception from Pro yields null, and a null model is never drawn.
                val m = try {
                    Model(
                        signedIn = false,
                        status = Pro.status(app),
                        // Only asked for when the view is shown.
                        notice = shown && Pro.trialEndNoticeDue(app),
                    )
                } catch (_: Exception) {
                    null
                }
                main.post {
                    if (m != null && gen == generation) {
                        drawRead(m)
                    }
                }
            }
        } catch (_: RuntimeException) {
            // The executor rejected the task; nothing is loaded.
        }
    }

    private fun canSeeNotice(): Boolean = view.isShown && !activity.isFinishing

    /**
     * The notice answer was computed off the main thread from an earlier visibility, so it is
     * checked again against the view now.
     */
    private fun drawRead(m: Model) {
        // The trial notice is only kept when the user can see it now.
        if (m.notice && canSeeNotice()) showNotice = true
        draw(m)
    }

    private fun draw(m: Model) {
        model = m
        val st = m.status
        val onAccount = st is ProStatus.OnAccount
        status.text = Pro.statusText(activity, st)

        // The build line is kept empty and hidden.
        buildLine.text = ""
        buildLine.show(false)

        // Marked seen only when it is drawn and can be seen.
        val trialEnded = showNotice && st is ProStatus.Free
        notice.show(trialEnded)
        if (trialEnded && canSeeNotice()) Pro.trialEndNoticeSeen(app)

        // An in-progress refresh wins over an earlier failure, and the failure text appears only
        // when signed in.
        val feedback = when {
            refreshing -> activity.getString(R.string.pro_checking)
            refreshFailed && m.signedIn -> activity.getString(R.string.pro_unreachable)
            else -> null
        }
        progress.text = feedback.orEmpty()
        progress.setTextColor(
            activity.getColor(if (refreshFailed && !refreshing) R.color.warn else R.color.muted),
        )
        progress.show(feedback != null)

        seePlans.show(Pro.sells && (st is ProStatus.Free || st is ProStatus.Trial))
        managePlan.show(Pro.sells && onAccount && m.signedIn)
        refreshButton.show(m.signedIn)
        refreshButton.isEnabled = !refreshing
        // The row hides when no button inside it would show.
        buttons.show(
            seePlans.visibility == View.VISIBLE ||
                managePlan.visibility == View.VISIBLE ||
                m.signedIn,
        )
    }

    /**
     * The guard stops overlapping refreshes; the first redraw, from the cached model, shows the
     * checking text and disables the button.
     */
    private fun refreshNow() {
        if (refreshing) return
        refreshing = true
        refreshFailed = false
        model?.let { draw(it) }
        Account.refreshAsync(app) {
            refreshing = false
            // Failure means a snapshot exists and reports lastStatusOk false; a null snapshot or
            // an exception counts as not failed.
            refreshFailed = try {
                Account.snapshot(app)?.lastStatusOk == false
            } catch (_: RuntimeException) {
                false
            }
            model?.let { draw(it) }
            // After redrawing the flags, the Model itself is reloaded.
            refresh()
        }
    }

    private fun openPlans() {
        if (!Pro.sells) return
        activity.startActivity(Intent(activity, ProActivity::class.java))
    }

    private fun text(sp: Float, color: Int, bold: Boolean = false, live: Boolean = false): TextView =
        TextView(activity).apply {
            setTextColor(activity.getColor(color))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
            // Adds 2dp between lines on top of the normal spacing.
            setLineSpacing(dp(2).toFloat(), 1f)
            if (bold) setTypeface(typeface, Typeface.BOLD)
            if (live) {
                accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            }
        }

    private fun button(label: Int): Button = Button(
        activity, null, android.R.attr.borderlessButtonStyle,
    ).apply {
        setText(label)
        isAllCaps = false
        setTextColor(activity.getColor(R.color.accent))
        // Sets both the TextView and View minimum to 48dp.
        minHeight = dp(48)
        minimumHeight = dp(48)
    }

    private fun wide(top: Int = 0): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(top) }

    private fun View.show(on: Boolean) {
        visibility = if (on) View.VISIBLE else View.GONE
    }

    /**
     * Rounds half up: at density 2.75, dp(2) is 5.5 + 0.5 = 6 and dp(48) is 132.
     */
    private fun dp(v: Int): Int = (v * activity.resources.displayMetrics.density + 0.5f).toInt()

    private fun toast(text: Int) {
        Toast.makeText(app, text, Toast.LENGTH_SHORT).show()
    }

    private companion object {
        /**
         * Bundle key for showNotice.
         */
        const val STATE_NOTICE = "pro.section.notice"
    }
}
