/*
 * Builds the settings screen: initView wires each row to a dialog, another screen or a preference
 * write. The notification and battery switches mirror system state rather than stored values. They
 * are re-read from PermissionUtil whenever the user may have come back from system settings. The
 * battery switch is refreshed on every resume and on the result for request code 7. The
 * notification switch is refreshed on the resume after openNotifySetting, which sets
 * openPermission as a one-shot flag. Logoff is confirmed by typing the stored uid, and
 * logoffAccount then sends the user/close request.
 */
package com.solrorel.vshow.modules.user

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.text.InputType
import android.view.View
import com.solrorel.vshow.R
import com.solrorel.vshow.base.AppBarActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.pub.WebViewActivity
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.DataCleanUtil
import com.solrorel.vshow.util.PermissionUtil
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.AlertDialog
import com.solrorel.vshow.widgets.InputDialog
import com.solrorel.vshow.widgets.SelectDialog
import kotlinx.android.synthetic.main.activity_settings.*

class SettingsActivity : AppBarActivity() {

    // One-shot flag, set by openNotifySetting just before leaving for system settings and cleared
    // by the next onResume, so the notification switch is re-read only after such a trip.
    private var openPermission = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        title = getString(R.string.settings)

        initView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 7, the battery-optimization request, is handled here; the notification
        // screens use code 8 and are refreshed in onResume instead.
        if (requestCode == 7) {
            settingsBackgroundSwitch.isChecked = PermissionUtil.isIgnoreBatteryOptimizations()
        }
    }

    override fun onResume() {
        super.onResume()
        if (openPermission) {
            settingsNotifySwitch.isChecked = PermissionUtil.isNotificationsEnabled()
            openPermission = false
        }
        // Refreshed on every resume because battery optimization can be changed in system settings
        // without going through this screen.
        settingsBackgroundSwitch.isChecked = PermissionUtil.isIgnoreBatteryOptimizations()
    }

    private fun initView() {
        settingsLogOut.onClick {
            SelectDialog.Builder(this)
                    .setMessage(R.string.logout_tips)
                    .setListener { selectId, flag ->
                        if (selectId == 0) {
                            UserHelper.logout(this)
                        }
                    }
                    .build()
                    .show()
        }
        // The initial state comes from the system; tapping does not toggle a stored value but
        // opens the system notification page.
        settingsNotifySwitch.isChecked = PermissionUtil.isNotificationsEnabled()
        settingsNotifySwitch.onClick {
            openNotifySetting()
        }
        settingsBackgroundSwitch.onClick {
            // A tap flips the switch visually, so it is set straight back to the real state; only
            // the returned result or the next resume can show it as on.
            settingsBackgroundSwitch.isChecked = PermissionUtil.isIgnoreBatteryOptimizations()
            val powerManager = (getSystemService(Context.POWER_SERVICE) as PowerManager)
            // Below Android M, or when the app is already exempt, there is nothing to request, so
            // a dialog asks the user to change the setting instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !powerManager.isIgnoringBatteryOptimizations(packageName)) {
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:$packageName"))
                startActivityForResult(intent, 7)
            } else {
                AlertDialog.Builder(this)
                        .setMessage(R.string.change_setting)
                        .build()
                        .show()
            }
        }
        settingsBlacklist.onClick() {
            startActivity(Intent(this, BlackListActivity::class.java))
        }
        // The checked state is set before the listener is attached, so loading the stored value
        // does not write it back.
        settingsNoticeSwitch.isChecked = PreferencesManager.messageNotice
        settingsNoticeSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            PreferencesManager.editConfig()
                    .setMessageNotice(isChecked)
                    .apply()
        }
        settingsCacheSize.text = DataCleanUtil.getCacheSize(this)
        // The size is recomputed after clearing so the label shows what remains.
        settingsClearCache.onClick {
            DataCleanUtil.cleanInternalCache(this)
            settingsCacheSize.text = DataCleanUtil.getCacheSize(this)
            ToastUtils.showToast(R.string.complete_clear)
        }
        settingsFeedback.onClick() {
            FeedBackActivity.to(this)
        }
        settingsLogOff.onClick {
            InputDialog.Builder(this)
                    .setInputType(InputType.TYPE_CLASS_NUMBER)
                    .setTitle(getString(R.string.logoff_title, PreferencesManager.userNickname))
                    .setMessageText(R.string.input_id)
                    .setNegativeButtonText(R.string.ok)
                    .setPositiveButtonText(R.string.cancel)
                    .setTipsText(R.string.logoff_tips)
                    .setOnSelectedListener(object : InputDialog.OnSelectedListener {
                        override fun onSelected(selectId: Int, inputText: String) {
                            if (selectId == 0) {
                                // Typed text must equal the stored uid in decimal, e.g. uid 10086
                                // requires "10086"; an empty entry and any other text each show
                                // their own toast and send nothing.
                                when {
                                    inputText.isNullOrEmpty() -> ToastUtils.showToast(R.string.id_empyt)
                                    inputText == PreferencesManager.uid.toString() -> logoffAccount()
                                    else -> ToastUtils.showToast(R.string.id_error)
                                }
                            }
                        }
                    })
                    .build().show()
        }
        settingsPrivacy.onClick() {
            startActivity(Intent(this, PrivacySettingsActivity::class.java))
        }
        settingsUserAgreement.onClick() {
            WebViewActivity.loadUrl(
                    this,
                    "user/agreement?type=service",
                    getString(R.string.user_agreement)
            )
        }
        settingsPrivacyAgreement.onClick() {
            WebViewActivity.loadUrl(
                    this,
                    "user/agreement?type=privacy",
                    getString(R.string.privacy_agreement)
            )
        }
        settingsChatUpWords.onClick() {
            startActivity(Intent(this, ChatUpWordsActivity::class.java))
        }
        // The row is hidden, so the full data wipe cannot be reached from this screen.
        settingsClearData.visibility = View.GONE // 隐藏清除数据入口
        // The money-changed and new-user sound rows are shown and bound only when userGender is 2;
        // for other values they keep the visibility set in the layout.
        if (PreferencesManager.userGender == 2) {
            settingsMoneyChangedSoundSwitch.isChecked = PreferencesManager.isEnableMoneyChangedSound //读取魅力变化提醒声音开关
            settingsNewUserSoundSwitch.isChecked = PreferencesManager.isEnableNewUserSound //读取新用户提醒声音开关
            settingsMoneyChangedSound.visibility = View.VISIBLE
            settingsNewUserSound.visibility = View.VISIBLE
            settingsMoneyChangedSoundSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                PreferencesManager.editConfig()
                        .setMoneyChangedSoundEnabled(isChecked)
                        .apply()
            }
            settingsNewUserSoundSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                PreferencesManager.editConfig()
                        .setNewUserSoundEnabled(isChecked)
                        .apply()
            }
        }
    }

    // Sends the uid to user/close and logs out locally only when the response carries
    // ErrorCode.NO_ERROR; for any other code the user stays signed in and nothing is shown here.
    internal fun logoffAccount() {
        post("user/close")
                .addParam("uid", PreferencesManager.uid)
                .start {
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        UserHelper.logout(this)
                    }
                }
    }

    // Tries three system screens from most to least specific and launches the first that resolves
    // to an activity. If none resolves, nothing opens, but openPermission stays set until the next
    // resume.
    private fun openNotifySetting() {
        // Resets the switch the tap just toggled, so it shows the real permission state until the
        // user returns.
        settingsNotifySwitch.isChecked = PermissionUtil.isNotificationsEnabled()
        openPermission = true
        // API 26 and up offers a public per-app notification settings action keyed by package
        // name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                    .putExtra(Settings.EXTRA_CHANNEL_ID, applicationInfo.uid)
            if (intent.resolveActivity(packageManager) != null) {
                startActivityForResult(intent, 8)
                return
            }
        }
        // Used on API 21 to 25, or when the first intent did not resolve; it passes the action and
        // extras as raw strings.
        if (Build.VERSION.SDK_INT >= 21) {
            val intent = Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                    .putExtra("app_package", packageName)
                    .putExtra("app_uid", applicationInfo.uid)
            if (intent.resolveActivity(packageManager) != null) {
                startActivityForResult(intent, 8)
                return
            }
        }
        // Last resort, the app details page addressed by a package URI.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
        if (intent.resolveActivity(packageManager) != null) {
            startActivityForResult(intent, 8)
        }

    }
}
