package com.beltavex.app.core

/** A sync rejection: a day the server refused and its reason. */
data class Rejection(val day: Int, val reason: String)
