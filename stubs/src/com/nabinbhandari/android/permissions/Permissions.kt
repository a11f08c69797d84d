// Stand-in for com.nabinbhandari.android.permissions.Permissions (not served by any registry):
// checks runtime permissions and asks for the missing ones through PermissionsActivity, reporting
// the outcome to a PermissionHandler.
package com.nabinbhandari.android.permissions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object Permissions {
    /**
     * Options of the check. The app passes none, and the stand-in has no settings to offer, so the
     * class only exists to give the parameter a type.
     */
    class Options

    /**
     * Calls [handler] at once when every one of [permissions] is granted; otherwise asks the user
     * for the missing ones and calls it when they have answered. [rationale] and [options] are
     * not used: the app passes null for both.
     */
    @JvmStatic
    fun check(context: Context, permissions: Array<String>, rationale: String?, options: Options?, handler: PermissionHandler) {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            handler.onGranted()
            return
        }
        PermissionsActivity.handler = handler
        val intent = Intent(context, PermissionsActivity::class.java)
            .putExtra(PermissionsActivity.EXTRA_PERMISSIONS, missing.toTypedArray())
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
