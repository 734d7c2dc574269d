/*
 * Interval from a to b, used by Ivs as half-open; empty unless b > a.
 */
package com.beltavex.app.core

data class Iv(val a: Long, val b: Long)
