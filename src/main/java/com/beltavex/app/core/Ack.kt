/*
 * A plain value pairing a day with its stored revision.
 */
package com.beltavex.app.core

data class Ack(val day: Int, val storedRev: Int)
