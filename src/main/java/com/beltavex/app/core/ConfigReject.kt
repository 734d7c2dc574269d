package com.beltavex.app.core

/**
 * 整份遠端設定被拒收的原因。
 */
enum class ConfigReject {
    /**
     * Any of these discards the whole remote document.
     */
    TOO_LARGE, NOT_JSON, SCHEMA, VERSION, MIN_APP, LIMIT, DUPLICATE_KEY, TOO_MANY_BAD,
}
