/*
 * Shows an update dialog for the version described by the SoftVersion in the launching intent and
 * carries the update through. On the "google" channel the update button opens the store; otherwise
 * it downloads the APK, checks that it is this app at the expected version code, and hands it to
 * the system installer. The fields retryCount and downloadTaskId are shared by every step:
 * failures raise retryCount, and once it passes 2 both downloadApk and installApk open the file
 * URL in a browser instead. If installing needs the unknown-sources permission, onActivityResult
 * resumes the install after the settings screen returns.
 */
package com.solrorel.vshow.modules.version

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.FileProvider

import com.solrorel.vshow.R
import com.solrorel.vshow.VShowApplication
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.constants.FileDirs
import com.solrorel.vshow.util.DownloadManager
import com.solrorel.vshow.util.DownloadManager.DownloadStatus
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ToastUtils

import java.io.File

class NewVersionActivity : RootActivity() {

    /**
     * Assigned once in onCreate and read by every later step, so nothing may touch it before
     * onCreate runs.
     */
    private lateinit var softVersion: SoftVersion

    /**
     * Final location of the APK: downloads land in its parent directory and are renamed to this
     * name before verification.
     */
    private val saveFile = File(FileDirs.fileDir, "update.apk")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_version)
        // The launching intent must carry a SoftVersion under "softVersion"; otherwise this cast
        // throws and the activity fails to start.
        this.softVersion = intent.getSerializableExtra("softVersion") as SoftVersion
        initView()
        PressEffectUtil.addPressEffect(
            findViewById<View>(R.id.closeButton),
            findViewById<View>(R.id.updateButton)
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        PressEffectUtil.removePressEffect(
            findViewById<View>(R.id.closeButton),
            findViewById<View>(R.id.updateButton)
        )
    }

    /**
     * -1 means no download is tracked; downloadApk stores the task id and the close button resets
     * it after cancelling.
     */
    private var downloadTaskId = -1

    /**
     * Counts failed attempts; installFailed forces it to 3 so the next tap goes straight to the
     * browser.
     */
    private var retryCount = 0

    private fun initView() {
        setFinishOnTouchOutside(false)
        // When the minimum supported code exceeds the installed one, the update is mandatory: the
        // close button is hidden and back is ignored. For example, supportNumber 120 against
        // versionCode 110 hides it.
        if (softVersion.softVersion.supportNumber > VersionManager.versionCode) {
            findViewById<ImageView>(R.id.closeButton).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.closeButton).visibility = View.VISIBLE
        }
        findViewById<ImageView>(R.id.closeButton).onClick {
            // Cancels any running download before leaving so its callback no longer drives this
            // screen.
            if (downloadTaskId != -1) {
                DownloadManager.cancel(downloadTaskId)
            }
            downloadTaskId = -1
            finishAfterTransition()
        }
        findViewById<TextView>(R.id.updateContent).text = softVersion.softVersion.intro
        findViewById<TextView>(R.id.newVersionTitle).text = getString(R.string.new_version)
        findViewById<TextView>(R.id.updateButton).text = getString(R.string.update_now)
        findViewById<TextView>(R.id.updateButton).onClick {
            // The button is INVISIBLE while downloading, so taps during a download do nothing.
            if (it.visibility == View.VISIBLE) {
                if ("google" == VShowApplication.instance.getChannel()) {
                    toGooglePlay()
                } else {
                    // A previously downloaded APK that still verifies is installed directly,
                    // skipping the download.
                    if (!verifyDownloadedApk()) {
                        downloadApk()
                    } else {
                        installApk()
                    }
                }
            }
        }
    }

    private fun downloadApk() {
        // After three counted failures no further download is tried.
        if (retryCount > 2) {
            //到浏览器下载
            downloadFromBrowser()
            return
        }
        findViewById<TextView>(R.id.newVersionTitle).text = getString(R.string.updating)
        findViewById<TextView>(R.id.updateButton).visibility = View.INVISIBLE
        findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
        findViewById<TextView>(R.id.progressHint).visibility = View.VISIBLE
        findViewById<TextView>(R.id.failedHint).visibility = View.GONE
        // The callback reports status, bytes so far, total bytes and the finished file.
        downloadTaskId = DownloadManager.download(
            softVersion.softVersion.filename,
            saveFile.parentFile!!
        ) { status, current, total, downloadedFile ->

            findViewById<ProgressBar>(R.id.progress).post {
                // Each handler runs inside post on the progress bar, so the views are changed on
                // the UI thread.
                when (status) {
                    DownloadStatus.DOWNLOADING -> {
                        // For example, 512 of 2048 bytes gives 0.25 × 100 = 25, shown as "25%".
                        val progress = (current.toFloat() / total.toFloat() * 100).toInt()
                        findViewById<ProgressBar>(R.id.progress).progress = progress
                        findViewById<TextView>(R.id.progressHint).text = "$progress%"
                    }
                    DownloadStatus.SUCCESS -> {
                        if (downloadedFile != null && downloadedFile.exists()) {
                            // renameTo returning false is treated as a failed download.
                            if (downloadedFile.renameTo(saveFile)) {
                                downloadSuccess()
                            } else {
                                downloadFailed()
                            }
                        } else {
                            downloadFailed()
                        }
                    }
                    // A cancelled download counts as a failure and raises retryCount like any
                    // other.
                    DownloadStatus.FAILED, DownloadStatus.CANCELLED -> {
                        downloadFailed()
                    }
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * The file is checked again before installing; a wrong package or version code counts as a
     * failed download.
     */
    fun downloadSuccess() {
        if (verifyDownloadedApk()) {
            findViewById<TextView>(R.id.newVersionTitle).text = getString(R.string.new_version)
            findViewById<TextView>(R.id.updateButton).text = getString(R.string.update_now)
            findViewById<TextView>(R.id.updateButton).visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
            findViewById<TextView>(R.id.progressHint).visibility = View.GONE
            installApk()
        } else {
            downloadFailed()
        }
    }

    /**
     * Each call raises retryCount. The first and second failures offer Retry; the third (count 3)
     * switches the button to browser download and shows the hint.
     */
    fun downloadFailed() {
        retryCount++
        findViewById<TextView>(R.id.newVersionTitle).text = getString(R.string.update_failed)
        findViewById<TextView>(R.id.updateButton).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
        findViewById<TextView>(R.id.progressHint).visibility = View.GONE
        //只尝试下载3次，，，如果都失败。。。提供到浏览器下载的选择
        if (retryCount > 2) {
            findViewById<TextView>(R.id.updateButton).setText(R.string.download_for_browser)
            findViewById<TextView>(R.id.failedHint).setText(R.string.download_failed_hint)
            findViewById<TextView>(R.id.failedHint).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.updateButton).setText(R.string.retry)
            findViewById<TextView>(R.id.failedHint).visibility = View.GONE
        }
    }

    /**
     * Setting retryCount to 3 makes the next tap reach downloadFromBrowser, because
     * verifyDownloadedApk still passes and installApk then checks the count first.
     */
    private fun installFailed() {
        retryCount = 3
        findViewById<TextView>(R.id.newVersionTitle).text = getString(R.string.update_failed)
        findViewById<TextView>(R.id.updateButton).setText(R.string.download_for_browser)
        findViewById<TextView>(R.id.updateButton).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
        findViewById<TextView>(R.id.progressHint).visibility = View.GONE
        findViewById<TextView>(R.id.failedHint).setText(R.string.install_failed_hint)
        findViewById<TextView>(R.id.failedHint).visibility = View.VISIBLE
    }

    /**
     * Returns true only if saveFile exists and parses as an archive whose package name equals this
     * app's and whose versionCode equals softVersion.number.
     */
    private fun verifyDownloadedApk(): Boolean {
        if (!saveFile.exists()) {
            return false
        }
        var packageInfo: PackageInfo? = null
        // Parse exceptions are swallowed, which leaves packageInfo null and makes the result
        // false.
        kotlin.runCatching {
            packageInfo = packageManager.getPackageArchiveInfo(
                saveFile.absolutePath,
                16384
            )
        }.onFailure {

        }
        return packageInfo?.let {
            this@NewVersionActivity.packageName == it.packageName
                    &&
                    softVersion.softVersion.number == it.versionCode
        } ?: false
    }

    /**
     * Tries the store app first, then the store web page, and treats having neither as a failed
     * attempt.
     */
    private fun toGooglePlay() {
        Intent(Intent.ACTION_VIEW).setPackage("com.android.vending")
            .setData(
                Uri.parse(
                    "market://details?id=${this.packageName}"
                )
            ).apply {
                if (this.resolveActivity(packageManager) != null) {
                    startActivity(this)
                } else {
                    // The same intent is reused with the web URL, so the store package restriction
                    // still applies.
                    data = Uri.parse("https://play.google.com/store/apps/details?id=${this@NewVersionActivity.packageName}")
                    if (resolveActivity(packageManager) != null) {
                        startActivity(this)
                    } else {
                        downloadFailed()
                    }
                }
            }
    }

    private fun downloadFromBrowser() {
        // filename holds the full download URL, opened through a browser chooser.
        Intent(Intent.ACTION_VIEW).setData(Uri.parse(softVersion.softVersion.filename)).apply {
            if (resolveActivity(packageManager) != null) {
                startActivity(Intent.createChooser(this, getString(R.string.select_browser)))
            } else {
                ToastUtils.showToast(R.string.browser_not_found)
            }
        }
    }

    private fun installApk() {
        //下载3次都失败了，就不尝试去安装了，直接去浏览器吧
        if (retryCount > 2) {
            downloadFromBrowser()
            return
        }
        Intent(Intent.ACTION_VIEW).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).apply {
            // From Android N on, the file is shared as a content URI from the
            // "<packageName>.fileprovider" authority with read access granted; older versions pass
            // a plain file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                setDataAndType(
                    FileProvider.getUriForFile(
                        this@NewVersionActivity,
                        "$packageName.fileprovider",
                        saveFile
                    ), "application/vnd.android.package-archive"
                )
            } else {
                setDataAndType(
                    Uri.fromFile(saveFile),
                    "application/vnd.android.package-archive"
                )
            }
            // If no installer can be started, on O and later without install permission the
            // settings screen is opened; otherwise the dialog switches to browser mode.
            kotlin.runCatching {
                startActivity(this)
            }.onFailure {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
                    requestPackageInstallPermission();
                } else {
                    installFailed()
                }
            }
        }
    }

    /**
     * Left empty so back cannot dismiss the dialog; only the close button, when shown, leaves it.
     */
    override fun onBackPressed() {
        //禁止返回
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 11 is the request code used by requestPackageInstallPermission. Install resumes only if
        // the permission is now granted and the file still verifies; resultCode is not checked.
        if (requestCode == 11) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (packageManager.canRequestPackageInstalls()) {
                    if (verifyDownloadedApk()) {
                        installApk()
                    }
                }
            }
        }
    }

    /**
     * The settings screen's result comes back to onActivityResult with request code 11.
     */
    private fun requestPackageInstallPermission() {
        startActivityForResult(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES),
            11
        )
    }

}
