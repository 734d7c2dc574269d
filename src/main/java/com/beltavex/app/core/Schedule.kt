/*
 * Holds a schedule's startMin, endMin and daysMask as plain integers.
 */
package com.beltavex.app.core

data class Schedule(val startMin: Int, val endMin: Int, val daysMask: Int)
