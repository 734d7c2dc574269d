/*
 * Immutable backup status: on with version and scope, off, or unknown.
 */
package com.beltavex.app.core

sealed class BackupState {
    data class On(val version: Int, val scope: String) : BackupState()
    object Off : BackupState()
    object Unknown : BackupState()
}
