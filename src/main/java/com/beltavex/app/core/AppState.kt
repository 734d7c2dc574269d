package com.beltavex.app.core

import java.util.LinkedHashSet

/**
 * Mutable per-app tracking state.
 */
internal class AppState {
    var lastClosedStart: Long? = null
    var since: Long? = null
    var seen = false
    var lastLeft: Long? = null
    /**
     * Keeps insertion order without duplicates; re-adding an existing entry does not move it.
     */
    val acts = LinkedHashSet<String>()
    var lastRecorded = false
    /** Long.MIN_VALUE until first set. */
    var lastOwn: Long = Long.MIN_VALUE
    /** Long.MIN_VALUE until first set. */
    var seenAt: Long = Long.MIN_VALUE
    var offSince = false
    var superseded = false
}
