package com.beltavex.app.usage

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import android.provider.Settings

/**
 * Whether usage access is granted. It is an AppOp, not a runtime permission, so it is read through
 * AppOpsManager and granted from the dedicated settings screen.
 */
object UsageAccess {

    /**
     * True for MODE_ALLOWED, or for MODE_DEFAULT when the permission is also held. Every other
     * mode, a missing service or a failed read gives false.
     */
    fun granted(context: Context): Boolean {
        val ops = context.getSystemService(AppOpsManager::class.java) ?: return false
        val mode = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // unsafeCheckOpNoThrow exists from Q on, where checkOpNoThrow is deprecated. Both
                // return a mode instead of throwing for a denied op.
                ops.unsafeCheckOpNoThrow(
                    AppOpsManager.OPSTR_GET_USAGE_STATS,
                    Process.myUid(),
                    context.packageName
                )
            } else {
                @Suppress("DEPRECATION")
                ops.checkOpNoThrow(
                    AppOpsManager.OPSTR_GET_USAGE_STATS,
                    Process.myUid(),
                    context.packageName
                )
            }
        } catch (e: RuntimeException) {
            // A failed read counts as not granted.
            return false
        }
        // MODE_DEFAULT defers to the permission check.
        return mode == AppOpsManager.MODE_ALLOWED ||
            (
                mode == AppOpsManager.MODE_DEFAULT &&
                    context.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) ==
                    PackageManager.PERMISSION_GRANTED
                )
    }

    /** The system screen usage access is granted from. */
    fun settingsIntent(): Intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
}
