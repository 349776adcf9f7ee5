/*
 * Sends the user to the system's details page for this app, built from its package name, so
 * refused permissions can be switched on there.
 */
package com.cymezo.idphotolite.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings

object PermissionSettings {
    /** Opens this app's page in the system settings, where a refused permission can be granted. */
    fun openSettings(activity: Activity) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.fromParts("package", activity.packageName, null))
        activity.startActivity(intent)
    }
}
