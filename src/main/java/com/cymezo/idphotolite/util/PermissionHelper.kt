/*
 * Keeps one Pending entry per request code between the ask and the answer: requestPermission
 * stores the three actions before asking, and onRequestPermissionsResult removes the entry and
 * runs one of them. The activity must forward its own onRequestPermissionsResult here with the
 * same code, or the actions never run. When a rationale is due, the system prompt waits until the
 * user confirms the dialog.
 */
package com.cymezo.idphotolite.util

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.cymezo.idphotolite.dialog.PermissionDialog

/**
 * Runtime permissions of one activity: requestPermission asks (after a rationale, when Android
 * says one is due) and the activity hands the answer to onRequestPermissionsResult.
 */
class PermissionHelper(private val activity: Activity) {

    private class Pending(
        val permission: String,
        val granted: Action,
        val denied: Action,
        val neverAskAgain: Action
    )

    /**
     * Keyed by request code; a second request with the same code before its answer replaces the
     * first one's actions.
     */
    private val pending = HashMap<Int, Pending>()

    /**
     * Runs [granted] at once when the permission is held. Otherwise asks for it; when the user
     * refused it before, [rationaleText] is shown first in a PermissionDialog whose confirm asks.
     * The answer runs [granted], [denied], or [neverAskAgain] when the refusal is final.
     */
    fun requestPermission(
        requestCode: Int,
        permission: String,
        granted: Action,
        denied: Action,
        neverAskAgain: Action,
        rationaleText: String
    ) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            granted()
            return
        }
        /**
         * Stored before asking, so the answer can find it even if it arrives at once.
         */
        pending[requestCode] = Pending(permission, granted, denied, neverAskAgain)
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            val dialog = PermissionDialog(activity)
            dialog.setListener(object : PermissionDialog.InputDialogListener {
                override fun onConfirm() {
                    ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
                }
            })
            dialog.show()
            dialog.hideTitle()
            dialog.showContent(rationaleText)
        } else {
            ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray, permissions: Array<String>) {
        // An unknown code, or a second answer for a code already handled, is ignored.
        val request = pending.remove(requestCode) ?: return
        when {
            // An empty grantResults, which comes when the prompt is cancelled, counts as not
            // granted.
            grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED } ->
                request.granted()
            // Refused without a rationale due: "don't ask again" was ticked, only settings can help.
            !ActivityCompat.shouldShowRequestPermissionRationale(activity, request.permission) ->
                request.neverAskAgain()
            else -> request.denied()
        }
    }
}
