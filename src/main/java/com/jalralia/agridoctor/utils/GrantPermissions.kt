/*
 * Callback that receives the outcome of AppUtils.checkPermission as a single boolean.
 */
package com.jalralia.agridoctor.utils

interface GrantPermissions {
    fun onGranted(status : Boolean?)
}
