/*
 * Reads the consent lists and current state on Account.bg, then builds the sheet on the main
 * thread with one checkbox per app, placed under tracked or suggested. The scope radios map
 * through SCOPES to SyncBatcher scope values, and the boxes are enabled only while the tracked
 * scope is checked. Saving runs Consent.turnOn on Account.bg and posts its result back to the main
 * thread. A done flag keeps the dismiss that follows Save from also reporting false.
 */
package com.beltavex.app.ui

import android.app.Activity
import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioGroup
import com.beltavex.app.R
import com.beltavex.app.account.Account
import com.beltavex.app.account.Consent
import com.beltavex.app.core.SyncBatcher

/**
 * The backup consent sheet: what is sent, the scope and the apps. [onDone] runs once, on the main
 * thread: true once consent is saved, false when the sheet closes without it.
 */
object ConsentDialog {

    fun show(activity: Activity, onDone: (Boolean) -> Unit) = open(activity, false, onDone)

    /** The same sheet for consent already given: its scope and apps preset. */
    fun showChange(activity: Activity, onDone: (Boolean) -> Unit) = open(activity, true, onDone)

    /**
     * Radio id to scope value. Opening looks a scope up in reverse, and saving calls getValue,
     * which expects the checked radio to be one of these keys.
     */
    private val SCOPES = mapOf(
        R.id.consent_scope_tracked to SyncBatcher.TRACKED,
        R.id.consent_scope_all to SyncBatcher.ALL,
        R.id.consent_scope_totals to SyncBatcher.TOTALS,
    )

    private fun open(activity: Activity, change: Boolean, onDone: (Boolean) -> Unit) {
        val app = activity.applicationContext
        val main = Handler(Looper.getMainLooper())
        // The app lists read the database and the package manager.
        Account.bg.execute {
            // Any exception while reading becomes null, so no sheet is built and onDone(false) is
            // reported.
            val read = try {
                val lists = Consent.lists(app)
                val state = Consent.state(app)
                // The acknowledged tracked apps (state.ackTracked) are passed only when changing
                // an existing consent; a first consent passes null.
                Triple(lists, state, SyncBatcher.consentChoices(lists.tracked.map { it.pkg },
                    lists.suggested.map { it.pkg }, if (change) state.ackTracked else null))
            } catch (e: Exception) { null }
            main.post {
                // The activity may have finished during the read; then nothing is shown.
                if (read == null || activity.isFinishing || activity.isDestroyed) return@post onDone(false)
                val (lists, state, choices) = read
                // A package missing from both lists gets a null label.
                val labels = (lists.tracked + lists.suggested).associate { it.pkg to it.label }
                build(activity, change, state.scope, choices.boxes.map { box ->
                    CheckBox(activity).apply {
                        text = labels[box.pkg]
                        tag = box.pkg
                        isChecked = box.ticked
                        setTextColor(activity.getColor(R.color.text))
                        // 48dp rounded to pixels, e.g. density 2.75 gives 48 * 2.75 + 0.5 = 132.5,
                        // which truncates to 132.
                        minHeight = (48 * resources.displayMetrics.density + 0.5f).toInt()
                    } to box.suggested
                }, onDone)
            }
        }
    }

    private fun build(
        activity: Activity, change: Boolean, scope: String,
        boxes: List<Pair<CheckBox, Boolean>>, onDone: (Boolean) -> Unit,
    ) {
        val app = activity.applicationContext
        val view = LayoutInflater.from(activity).inflate(R.layout.account_consent_dialog, null, false)
        val tracked = view.findViewById<LinearLayout>(R.id.consent_tracked)
        val suggested = view.findViewById<LinearLayout>(R.id.consent_suggested)
        for ((box, isSuggested) in boxes) (if (isSuggested) suggested else tracked).addView(box)
        val hasSuggested = boxes.any { it.second }
        // The "no tracked apps" note shows when every box is suggested, or when there are no boxes
        // at all.
        view.findViewById<View>(R.id.consent_no_tracked).visibility =
            if (boxes.any { !it.second }) View.GONE else View.VISIBLE
        view.findViewById<View>(R.id.consent_suggested_label).visibility =
            if (hasSuggested) View.VISIBLE else View.GONE
        suggested.visibility = if (hasSuggested) View.VISIBLE else View.GONE

        // Only the tracked scope sends per-app rows, so the boxes count only there.
        val radios = view.findViewById<RadioGroup>(R.id.consent_scope)
        // Set before radios.check so that the check can apply the enabled state to the boxes.
        radios.setOnCheckedChangeListener { _, id ->
            boxes.forEach { it.first.isEnabled = id == R.id.consent_scope_tracked }
        }
        // A scope with no matching radio falls back to the tracked scope.
        radios.check(SCOPES.entries.firstOrNull { it.value == scope }?.key ?: R.id.consent_scope_tracked)

        // Set by Save before the dialog dismisses, so the dismiss listener's finish(false) does
        // nothing after a save.
        var done = false
        fun finish(saved: Boolean) {
            if (!done) { done = true; onDone(saved) }
        }
        AlertDialog.Builder(activity)
            .setTitle(R.string.account_consent_title)
            .setView(view)
            .setNegativeButton(if (change) R.string.account_consent_keep else R.string.ui_not_now, null)
            .setPositiveButton(if (change) R.string.account_consent_save else R.string.account_consent_turn_on) { _, _ ->
                done = true
                val chosen = SCOPES.getValue(radios.checkedRadioButtonId)
                // Ticked boxes are collected even when disabled under another scope.
                val ticked = boxes.filter { it.first.isChecked }.map { it.first.tag as String }.toSet()
                // Only unticked tracked apps count as declined; an unticked suggested app is
                // simply left out.
                val declined = boxes.filter { !it.second && !it.first.isChecked }.map { it.first.tag as String }
                val main = Handler(Looper.getMainLooper())
                Account.bg.execute {
                    // A failed save reports false to onDone.
                    val saved = try {
                        Consent.turnOn(app, chosen, ticked, declined); true
                    } catch (e: Exception) { false }
                    main.post { onDone(saved) }
                }
            }
            .setOnDismissListener { finish(false) }
            .show()
    }
}
