/*
 * Carries a device's id, name and client; equality compares all three.
 */
package com.beltavex.app.core

data class RemoteDevice(val id: String, val name: String, val client: String)
