/*
 * Immutable pairing of a package string with its list of URL-bar ids.
 */
package com.beltavex.app.core

data class BrowserEntry(val pkg: String, val urlBarIds: List<String>)
