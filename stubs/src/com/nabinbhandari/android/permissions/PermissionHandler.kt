// Stand-in for com.nabinbhandari.android.permissions.PermissionHandler (not served by any
// registry): the callback of Permissions.check, told either that every asked permission is
// granted or which of them were denied.
package com.nabinbhandari.android.permissions

import android.content.Context

abstract class PermissionHandler {
    abstract fun onGranted()

    /** Does nothing unless overridden; [deniedPermissions] are the names the user refused. */
    open fun onDenied(context: Context, deniedPermissions: ArrayList<String>) {}
}
