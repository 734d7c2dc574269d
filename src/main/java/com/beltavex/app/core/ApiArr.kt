/*
 * Wraps a JSON array in typed getters by index. A missing, null or mistyped entry gives null
 * rather than throwing.
 */
package com.beltavex.app.core

import org.json.JSONArray
import org.json.JSONObject

class ApiArr(val raw: JSONArray) {

    val size get() = raw.length()

    fun isNull(i: Int) = raw.opt(i) == JSONObject.NULL

    fun str(i: Int): String? = raw.opt(i) as? String

    /**
     * Numbers follow ApiJson.asLong, so a fractional number or a numeric string gives null.
     */
    fun long_(i: Int): Long? = ApiJson.asLong(raw.opt(i))

    fun int_(i: Int): Int? = ApiJson.asInt(raw.opt(i))

    fun long(i: Int): Long? = long_(i)

    fun int(i: Int): Int? = int_(i)

    fun bool(i: Int): Boolean? = raw.opt(i) as? Boolean

    fun obj(i: Int): ApiJson? = (raw.opt(i) as? JSONObject)?.let { ApiJson(it) }

    fun arr(i: Int): ApiArr? = (raw.opt(i) as? JSONArray)?.let { ApiArr(it) }

}
