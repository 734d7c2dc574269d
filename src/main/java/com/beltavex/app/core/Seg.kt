package com.beltavex.app.core

/** A span from [a] to [b] in screen state [s]. */
internal class Seg(val a: Long, val b: Long, val s: Screen)
