package com.beltavex.app.core

/**
 * Parsed status reply: the user's identity, this device, its backup state,
 * and the plan in force.
 */
data class StatusReply(
  val userId: String,
  val email: String,
  val deviceId: String,
  val deviceName: String,
  val backup: BackupState,
  val entitlement: Entitlement?,
  /** The server sent an entitlement but this build could not read it. */
  val badEntitlement: Boolean,
  /** Server clock at reply time. */
  val serverTime: Long,
  /** The config version; null when the reply carried none. */
  val configVersion: Int?,
  /** How long the server keeps usage stats, in days; null when not sent. */
  val retentionDays: Int?,
  /** The user's other devices. */
  val otherDevices: List<OtherDevice>,
  /** Rotated device token, or null. */
  val rotateToken: String?,
  /** The rotation field arrived but was unusable. */
  val badRotate: Boolean,
)
