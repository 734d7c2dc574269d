package com.beltavex.app.core

/**
 * An unlock as observed in the stream at time [t]. [viaKeyguard] marks unlocks seen via
 * the keyguard; [flicker] marks flicker unlocks.
 */
internal class Unlock(val t: Long, val viaKeyguard: Boolean, val flicker: Boolean)
