package com.dallaren.joyn.utils

import android.app.Activity
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import com.dallaren.joyn.ui.partner.CardActivity

class ManagePermissions(val activity: Activity, val list: List<String>, val code: Int) {

    /**
     * Check permissions at once.
     * If even one of the permissions is not already granted then requests permissions list.
     */
    fun checkPermissions() {
        // checkSelfPermission returns 0 when granted and -1 when denied, so the sum is 0 only when
        // every permission is granted. An empty list requests nothing.
        if (isPermissionsGranted() != PackageManager.PERMISSION_GRANTED) {
            requestPermissions()
        }
    }

    /**
     * Sums the check results of all permissions; zero means all are granted
     */
    private fun isPermissionsGranted() = list.map {
        ContextCompat.checkSelfPermission(activity, it)
    }.sum()

    /**
     * find the first denied permission
     */
    private fun deniedPermission(): String {
        for (permission in list) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED)
                return permission
        }
        // Empty when no permission is denied.
        return ""
    }

    /**
     * Requests permissions
     * If a rationale should be shown for the first denied permission, the user is sent
     * to the settings through the CardActivity.
     * Otherwise a normal permission request is sent.
     */
    private fun requestPermissions() {
        val permission = deniedPermission()
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            (activity as CardActivity).sentUserToSettings()
        } else {
            // Requests the whole list, not just the denied permission. The result comes back to
            // the activity under code.
            ActivityCompat.requestPermissions(activity, list.toTypedArray(), code)
        }
    }

}
