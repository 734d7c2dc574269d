package com.beltavex.app.core

/**
 * Only NOT_FOUND, WAIT_RETRY_AFTER and BACKOFF are transient; only SIGN_OUT signs out.
 */
enum class SyncAction {
    OK,
    NOT_MODIFIED,
    SIGN_OUT,
    ACCOUNT_DISABLED,
    CONSENT_OFF,
    REPOST_CONSENT,
    TOO_MANY_DEVICES,
    INVALID_GRANT,
    STOP,
    HALVE_BATCH,
    RETRY_WITHOUT_GZIP,
    NOT_FOUND,
    WAIT_RETRY_AFTER,
    BACKOFF;

    /** Outcomes that are worth trying again later. */
    val transient: Boolean get() = this == NOT_FOUND || this == WAIT_RETRY_AFTER || this == BACKOFF

    /** Whether this outcome signs the account out. */
    val signsOut: Boolean
        get() = this == SIGN_OUT
}
