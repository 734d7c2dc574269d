package com.beltavex.app.core

/** A config rejection: the day it happened and the reason. */
data class Rejection(val day: Int, val reason: String)
