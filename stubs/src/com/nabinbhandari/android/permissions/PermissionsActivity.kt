// Part of the stand-in for com.nabinbhandari.android.permissions (not served by any registry): a
// transparent activity that asks for the permissions Permissions.check found missing, tells the
// waiting PermissionHandler the outcome and finishes.
package com.nabinbhandari.android.permissions

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

class PermissionsActivity : Activity() {
    private lateinit var asked: Array<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        asked = intent.getStringArrayExtra(EXTRA_PERMISSIONS) ?: emptyArray()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before Android 6 permissions are granted at install, so what is missing stays so.
            report(asked.toCollection(ArrayList()))
        } else if (savedInstanceState == null) {
            // After a re-creation the request already made still answers.
            requestPermissions(asked, REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != REQUEST_CODE) {
            return
        }
        // An interrupted request answers with empty arrays: everything asked counts as denied.
        val denied = ArrayList<String>()
        for (permission in asked) {
            val index = permissions.indexOf(permission)
            if (index < 0 || grantResults.getOrNull(index) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission)
            }
        }
        report(denied)
    }

    private fun report(denied: ArrayList<String>) {
        // Cleared first: the handler may start a new check, which sets its own handler.
        val waiting = handler
        handler = null
        finish()
        if (denied.isEmpty()) {
            waiting?.onGranted()
        } else {
            waiting?.onDenied(this, denied)
        }
    }

    companion object {
        internal const val EXTRA_PERMISSIONS = "permissions"
        private const val REQUEST_CODE = 6739

        /** The handler of the check in progress; an Intent cannot carry it. */
        internal var handler: PermissionHandler? = null
    }
}
