package com.beltavex.app.core

data class ConfigParse(
    /** Non-null only when the document itself is accepted. */
    val config: RemoteConfig?,
    /** Errors found while parsing, each recorded as the path of the bad field or entry. */
    val errors: List<String>,
    val items: Int,
    val badItems: Int,
    /** Why the whole document was rejected; null when it was not. */
    val reject: ConfigReject?,
) {
    /**
     * A document counts as accepted exactly when it produced a config.
     */
    val accepted: Boolean get() = config != null
}
