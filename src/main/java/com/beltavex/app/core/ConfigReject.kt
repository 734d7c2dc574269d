package com.beltavex.app.core

/**
 * Why a whole remote config was rejected.
 */
enum class ConfigReject {
    /**
     * Any of these discards the whole remote document.
     */
    TOO_LARGE, NOT_JSON, SCHEMA, VERSION, MIN_APP, LIMIT, DUPLICATE_KEY, TOO_MANY_BAD,
}
