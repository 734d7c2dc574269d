package com.beltavex.app.core

/**
 * One decoded page of the columnar history payload.
 *
 * [next] is the positive cursor for a further page, else null. [skipped] counts the day and
 * app rows dropped as malformed while parsing.
 */
data class HistoryPage(
    val devices: List<RemoteDevice>,
    val days: List<RemoteDay>,
    val apps: List<RemoteDayApp>,
    val next: Int?,
    val skipped: Int,
)
