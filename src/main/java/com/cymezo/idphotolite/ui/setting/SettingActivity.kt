/*
 * Builds the settings screen: onCreate fills labels, hides rows based on configuration and wires
 * each row to a private handler. Clearing the cache sets a flag, and onBackPressed reads that flag
 * to ask the main screen to refresh. The update row fetches remote configs and compares their
 * version codes with AppConfig.progress before handing off to AppActions.checkUpdate. For one
 * channel value, a login row toggles a "Userid" preference between a prefix-marked name and a
 * logged-out marker, and the click handler and the input dialog callback repeat the same view
 * changes. A host row stores a new base URL in preferences after checking its form.
 */
package com.cymezo.idphotolite.ui.setting

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.cymezo.idphotolite.App
import com.cymezo.idphotolite.AppConfig
import com.cymezo.idphotolite.R
import com.cymezo.idphotolite.bean.Configs
import com.cymezo.idphotolite.http.HttpTransformers
import com.cymezo.idphotolite.http.OrderResultMapper
import com.cymezo.idphotolite.base.ActionBarActivity
import com.cymezo.idphotolite.dialog.ConfirmDialog
import com.cymezo.idphotolite.ui.dialog.HostInputDialog
import com.cymezo.idphotolite.dialog.InputNewDialog
import com.cymezo.idphotolite.ui.main.MainActivity
import com.cymezo.idphotolite.util.Analytics
import com.cymezo.idphotolite.util.AppActions
import com.cymezo.idphotolite.util.AppUtil
import com.cymezo.idphotolite.util.BitmapEncoder
import com.cymezo.idphotolite.util.Prefs
import com.cymezo.idphotolite.util.ToastUtil
import com.umeng.analytics.AnalyticsConfig
import io.reactivex.functions.Consumer
import okhttp3.HttpUrl

class SettingActivity : ActionBarActivity() {
    /**
     * Only clean() sets this. Once true it stays true for this activity instance, so going back
     * restarts the main screen with a refresh extra.
     */
    private var cacheCleared = false
    /**
     * Created on first use in showInputDialog and reused each time the dialog opens again.
     */
    private var inputDialog: InputNewDialog? = null
    /**
     * Count of taps on the icon.
     */
    private var count: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle("设置")

        findViewById<TextView>(R.id.clearCache).setOnClickListener {
            clean()
        }

        findViewById<TextView>(R.id.rate).text = "为${getString(R.string.app_name)}评分"
        findViewById<TextView>(R.id.rate).setOnClickListener {
            AppActions.rate(this@SettingActivity)
        }

        findViewById<TextView>(R.id.version).text = "Version ${AppUtil.getVersionName(this)}"
        findViewById<TextView>(R.id.version).setOnLongClickListener {
            onCheckVersion()
        }
        findViewById<ImageView>(R.id.icon).setOnClickListener {
            forFun()
        }

        findViewById<TextView>(R.id.update).setOnClickListener {
            check()
        }

        findViewById<TextView>(R.id.privacy).text = "《${getString(R.string.app_name)}隐私协议》"
        findViewById<TextView>(R.id.privacy).setOnClickListener {
            if (App.instance.config.channel=="vivo") {
                showUrl("http://www.privacy.example/uniPrivacy/privacy.html?product_name="
                        + getString(R.string.app_name) + "&Co_full_name=示例企业甲")
            } else {
                showUrl(
                    "http://www.privacy.example/uniPrivacy/privacy.html?product_name="
                            + getString(R.string.app_name) + "&Co_full_name=示例企业乙"
                )
            }
        }

        findViewById<TextView>(R.id.photos).setOnClickListener {
            showUrl("https://www.gallery.example/")
        }

        // The recommend row is shown only when a landing URL is configured. An empty string hides
        // the row and gives it no click listener.
        if (0 == AppConfig.landingUrl.length) {
            findViewById<TextView>(R.id.recommend).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.recommend).setOnClickListener {
                Analytics.logEvent("010")
                AppActions.shareToWeChat(iwxapi, 0)
            }
        }

        // The account rows exist only for this channel. Every other channel hides both the copy-id
        // row and the login button.
        if (App.instance.config.channel.toLowerCase()=="vivo") {
            findViewById<RelativeLayout>(R.id.copyid).visibility = View.VISIBLE
            findViewById<TextView>(R.id.login).visibility = View.VISIBLE
            // A stored value containing the prefix means logged in. The stored form is the
            // two-character prefix followed by the user name, so substring(2) strips the prefix:
            // the prefix plus "abc" shows "abc".
            if (Prefs.get("Userid").contains("登录")) {
                findViewById<TextView>(R.id.login).text = "注销账户"
                findViewById<TextView>(R.id.login).setTextColor(Color.parseColor("#ff6c47"))
                findViewById<TextView>(R.id.login).setBackgroundResource(R.drawable.bg_gray_radius_8)
                findViewById<TextView>(R.id.copytxt).text = Prefs.get("Userid").substring(2)
            } else {
                findViewById<TextView>(R.id.login).text = "登录账户"
                findViewById<TextView>(R.id.login).setTextColor(Color.WHITE)
                findViewById<TextView>(R.id.login).setBackgroundResource(R.drawable.bg_blue_radius_6)
            }
            // While logged in, a click logs out by overwriting the value with a non-prefixed
            // marker, clearing the shown id and restoring the blue style. Otherwise it opens the
            // name dialog, and the dialog's callback applies the logged-in style.
            findViewById<TextView>(R.id.login).setOnClickListener {
                if (findViewById<TextView>(R.id.login).visibility==View.VISIBLE) {
                    if (Prefs.get("Userid").contains("登录")) {
                        Prefs.put("Userid","退出")
                        findViewById<TextView>(R.id.copytxt).text = ""
                        findViewById<TextView>(R.id.login).text = "登录账户"
                        findViewById<TextView>(R.id.login).setTextColor(Color.WHITE)
                        findViewById<TextView>(R.id.login).setBackgroundResource(R.drawable.bg_blue_radius_6)
                    } else {
                        showInputDialog()
                    }
                }

            }
        } else {
            findViewById<RelativeLayout>(R.id.copyid).visibility = View.GONE
            findViewById<TextView>(R.id.login).visibility = View.GONE
        }

        findViewById<TextView>(R.id.changeHost).setOnClickListener {
            showChangeHostInput()
        }
    }

    override fun getContentViewId(): Int = R.layout.activity_setting

    private fun setTokenFromClipboard() {
        try {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val text = clipboard.primaryClip!!.getItemAt(0).text
            if (text is String) {
                Prefs.setToken(text)
            } else {
                ToastUtil.show("failed")
            }
        }catch (e: NullPointerException) {
            ToastUtil.show("failed")
        }
    }

    /**
     * Clears the disk, file, memory and temp caches through BitmapEncoder, in that order, then
     * marks cacheCleared for onBackPressed.
     */
    private fun clean() {
        BitmapEncoder.clearDisk(this)
        BitmapEncoder.clearFiles(this)
        BitmapEncoder.clearMemory()
        BitmapEncoder.clearTemp(this)
        ToastUtil.show(R.string.cache_cleared)
        cacheCleared = true
    }

    /**
     * The subscription is added to the activity's disposables. Any error, including one raised
     * while mapping the result, ends in noUpdate and shows the "already latest" toast.
     */
    private fun check() {
        Analytics.logEvent("009")
        getDisposables().add(networkService.getConfigs(AppConfig.appName)
                .map(OrderResultMapper())
                .compose(HttpTransformers.applySchedulers())
                .subscribe(Consumer {
                    onGetConfigs(it)
                }, Consumer {
                    noUpdate()
                }))
    }

    private fun onGetConfigs(configs: Configs) {
        val versionInfo = configs.versionInfo
        if (null == versionInfo) {
            noUpdate()
            return
        }
        // A missing or unparsable code stays 0, which never exceeds a non-negative progress, so
        // bad data reads as no update.
        var versionCode = 0
        try {
            versionCode = Integer.parseInt(versionInfo.versionCode)
        } catch (e: Exception) {
        }

        var minVersionCode = 0
        try {
            minVersionCode = Integer.parseInt(versionInfo.minVersionCode)
        } catch (e: Exception) {
        }

        // Either condition leads to the same checkUpdate call. With progress 15, versionCode "16"
        // and minVersionCode "10", hasUpdate is true and force is false, so the update flow
        // starts. With "15" and "10", both are false and the toast is shown.
        val force = minVersionCode > AppConfig.progress

        val hasUpdate = versionCode > AppConfig.progress
        if (!(force || hasUpdate)) {
            noUpdate()
            return
        }

        AppActions.checkUpdate(this)
    }

    private fun noUpdate() {
        ToastUtil.show("当前已是最新版本")
    }

    /**
     * Every third tap shows a toast whose text depends on App.status.illegal, and then the counter
     * restarts at zero.
     */
    private fun forFun() {
        ++count
        if (count >= 3) {
            val text = if (App.status.illegal) "呵呵" else "Hi~~"
            ToastUtil.show(text)
            count = 0
        }
    }

    private fun showTokenSetDialog() {
        ConfirmDialog.Builder(this)
                .setTitle("设置token")
                .setPositiveButton("从剪贴板复制") {
                    setTokenFromClipboard()
                }
                .setNegativeButton("恢复") {
                    Prefs.setToken("placeholder")
                }
                .setCancelable(true)
                .create()
                .show()
    }

    /**
     * Returning true consumes the long click. The method replaces the version label with a fixed
     * stamp plus the analytics channel and passes the stored uuid to AppActions.saveValue.
     */
    private fun onCheckVersion(): Boolean {
        val version = "2021-10-22T09:04Z: ${AnalyticsConfig.getChannel(this)}"
        findViewById<TextView>(R.id.version).text = version
        AppActions.saveValue(this, "uuid", Prefs.get("uuid"))
        return true
    }

    /**
     * The refresh intent is sent before super.onBackPressed() closes this screen, so the main
     * screen can reload once the caches are gone.
     */
    override fun onBackPressed() {
        if (cacheCleared) {
            start(Intent(this, MainActivity::class.java).putExtra("refresh", true))
        }
        super.onBackPressed()
    }

    /**
     * Opens the host dialog with key "host" and plain-text input. Its result goes to saveHost, and
     * the layout callback does nothing.
     */
    private fun showChangeHostInput() {
        val dialog = HostInputDialog(this)
        dialog.setListener(object : HostInputDialog.InputListener {
            override fun onInput(input: String?) {
                saveHost(input!!)
            }

            override fun onLayout(layout: TextInputLayout?) {
            }
        })
        dialog.show()
        dialog.setKey("host")
        dialog.setTexts("input new host", getString(android.R.string.cancel), getString(android.R.string.ok))
        dialog.setInputType(InputType.TYPE_CLASS_TEXT)
        dialog.reset()
    }

    /**
     * Blank input is stored as-is and the toast tells the user to restart. Non-blank input is
     * stored only if it parses and ends in a slash.
     */
    private fun saveHost(inputString: String) {
        if (inputString.isBlank()) {
            Prefs.put("host", inputString)
            ToastUtil.show("restart the app and the host will be changed back to https://api.service.example/v1/")
            return
        }

        // HttpUrl.parse returns null for text that is not a valid http or https URL.
        val host = HttpUrl.parse(inputString)
        if (host == null) {
            ToastUtil.show("cannot parse url")
        } else {
            val pathSegments = host.pathSegments()
            val path = pathSegments.last()
            if (path.isNotEmpty()) {
                ToastUtil.show("baseUrl must end in /: $host")
            } else {
                Prefs.put("host", inputString)
                ToastUtil.show("restart the app and the host will be changed to $host")
            }
        }
    }

    /**
     * The listener is replaced on every open. On input, the name is saved with the prefix, and a
     * null text would be stored as the prefix plus "null" by string concatenation. The login row
     * then switches to the red logged-in style.
     */
    private fun showInputDialog() {
        if (null == inputDialog) {
            inputDialog = InputNewDialog(this@SettingActivity)
        }

        inputDialog?.setListener(object : InputNewDialog.InputListener {
            override fun onInput(text: String?) {
                Prefs.put("Userid","登录" + text)
                findViewById<TextView>(R.id.copytxt).text = Prefs.get("Userid").substring(2)
                findViewById<TextView>(R.id.login).text = "注销账户"
                findViewById<TextView>(R.id.login).setTextColor(Color.parseColor("#ff6c47"))
                findViewById<TextView>(R.id.login).setBackgroundResource(R.drawable.bg_gray_radius_8)
            }
        })
        inputDialog?.show()
        inputDialog?.setTexts("请输入你的用户名",
                getString(android.R.string.cancel), getString(android.R.string.ok))
        inputDialog?.setHint("游客登陆")
    }


}
