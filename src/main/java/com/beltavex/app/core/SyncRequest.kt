package com.beltavex.app.core

/** A built upload: the wire payload and the days it carries. Payloads over 1400 characters
 * are gzipped by default. */
class SyncRequest(val json: String, val days: List<Int>) {
    val gzip: Boolean get() = json.length > SyncBatcher.GZIP_OVER

    /**
     * Passing false lets a RETRY_WITHOUT_GZIP resend raw bytes.
     */
    fun body(gzipped: Boolean = gzip): ByteArray {
        // The payload must be ASCII; other characters would not survive this encoding.
        val raw = json.toByteArray(Charsets.US_ASCII)
        return if (gzipped) SyncBatcher.gzip(raw) else raw
    }
}
