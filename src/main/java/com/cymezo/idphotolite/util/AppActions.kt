package com.cymezo.idphotolite.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.cymezo.idphotolite.App
import com.cymezo.idphotolite.AppConfig
import com.cymezo.idphotolite.R
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI

/**
 * Actions that leave the app: its store page, sharing to WeChat, the clipboard.
 */
object AppActions {

    /** Opens the app's page in a store app, or says there is none. */
    fun rate(activity: Activity) {
        openStorePage(activity)
    }

    /** The update action: the store page, where the newer version is installed. */
    fun checkUpdate(activity: Activity) {
        openStorePage(activity)
    }

    private fun openStorePage(activity: Activity) {
        // The package name comes from the activity, so the link always points at this app's own
        // listing.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName))
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            ToastUtil.show("没有找到应用市场")
        }
    }

    /**
     * Shares the landing page to WeChat; scene 0 is a chat (SendMessageToWX.Req.WXSceneSession),
     * 1 the moments.
     */
    fun shareToWeChat(api: IWXAPI, scene: Int) {
        if (!api.isWXAppInstalled) {
            ToastUtil.show(R.string.wechat_not_installed)
            return
        }
        val webpage = WXWebpageObject()
        webpage.webpageUrl = AppConfig.landingUrl
        val message = WXMediaMessage(webpage)
        message.title = App.context().getString(R.string.app_name)
        val req = SendMessageToWX.Req()
        // The current time in milliseconds makes each call's transaction string distinct.
        req.transaction = "webpage" + System.currentTimeMillis()
        req.message = message
        req.scene = scene
        api.sendReq(req)
    }

    /** Puts the value on the clipboard under the key as its label. */
    fun saveValue(context: Context, key: String, value: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Replaces whatever the primary clip held. key is only the clip's label.
        clipboard.setPrimaryClip(ClipData.newPlainText(key, value))
    }
}
