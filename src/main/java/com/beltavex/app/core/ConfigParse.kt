package com.beltavex.app.core

data class ConfigParse(
    /** 只有文件本身過關才有值。 */
    val config: RemoteConfig?,
    /** 解析時的錯誤訊息。 */
    val errors: List<String>,
    val items: Int,
    val badItems: Int,
    /** 整份被拒收的原因。 */
    val reject: ConfigReject?,
) {
    /**
     * A document counts as accepted exactly when it produced a config.
     */
    val accepted: Boolean get() = config != null
}
