package com.beltavex.app.core

// Suppresses an interruption within gapMs of the last one recorded via onShown, for decisions the
// gap applies to. The caller holds the clock; nothing here reads time.
class InterruptGap(private val gapMs: Long = EnforcementPolicy.INTERRUPT_GAP_MS) {
    private var lastShown: Long? = null

    fun allows(d: Decision, nowElapsed: Long): Boolean {
        if (!EnforcementPolicy.gapApplies(d)) return true
        val last = lastShown ?: return true
        // Blocks only when now - last lies in [0, gapMs). With last 1000 and gap 8000, 8999 is
        // blocked, while 9000 or an earlier clock is allowed.
        return nowElapsed - last !in 0 until gapMs
    }

    fun onShown(nowElapsed: Long) {
        lastShown = nowElapsed
    }
}
