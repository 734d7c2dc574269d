package com.beltavex.app.core

import java.time.ZoneId

/**
 * One span of the log where a given zone was in effect, starting at [sinceMs] (epoch millis).
 */
class ZoneSpan(val sinceMs: Long, val zone: ZoneId)
