/*
 * Lists six feature constants, carrying no data or behavior.
 */
package com.beltavex.app.core

/**
 * Reordering entries shifts each constant's ordinal.
 */
enum class Feature { UNLIMITED_TIMERS, FOCUS_SCHEDULES, BEDTIME, MINDFUL_PAUSE, SOCIAL_LIMIT, ADULT_FILTER }
