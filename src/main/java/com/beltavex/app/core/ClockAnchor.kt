package com.beltavex.app.core

/** A server-issued UTC instant anchored to the monotonic clock and the boot id it was received in. */
data class ClockAnchor(val serverTime: Long, val receivedElapsed: Long, val boot: Int)
