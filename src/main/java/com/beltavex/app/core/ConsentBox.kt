package com.beltavex.app.core

/**
 * 授權畫面列出的一個 app。
 */
data class ConsentBox(
    val pkg: String,
    /** 是否勾選。 */
    val ticked: Boolean,
    /** 是否為建議項目。 */
    val suggested: Boolean,
)
