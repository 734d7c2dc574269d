package com.beltavex.app.core

/** Screen state. */
enum class Screen { OFF, LOCKED, UNLOCKED, UNKNOWN }
