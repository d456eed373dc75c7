/*
 * Installs the beauty library's extra native modules on disk before starting the library, and
 * reports the result through one Boolean callback. If the module directory already exists, the
 * library starts right away. Otherwise the code removes whatever is at that path and fetches an
 * archive for the device's ABI through AssetsPreLoader. It then unzips the archive on an IO task
 * and starts the library from the main dispatcher.
 */
package com.solrorel.vshow.util

import android.content.Context
import android.os.Build
import com.tencent.liteav.demo.beauty.TXBeautyLibrary
import com.solrorel.vshow.base.withMainDispatcher
import com.solrorel.vshow.constants.FileDirs
import com.solrorel.vshow.modules.other.AssetsPreLoader
import java.io.File

/**
 * 腾讯高级美颜模块类
 */
object TXBeautyExtraModulesManager {

    fun getExtraModules(context: Context, callback : (Boolean) -> Unit) {
        val localModulePath = FileDirs.TXBeautyExtraModulePath

        fun parseData() {
            TXBeautyLibrary.init(context, localModulePath.absolutePath) { result ->
                callback(result)
            }
        }

        // A plain file at the module path counts as missing, so only an existing directory skips
        // the download.
        if (localModulePath.exists() && !localModulePath.isFile) {
            parseData()
        } else {
            Log.d("TXBeautyExtraModulesManager", "so down start")
            try {
                val exec = Runtime.getRuntime().exec("rm -rf " + localModulePath.absolutePath)
                exec.waitFor()
                exec.destroy()
            } catch (ignored: Throwable) {
            }

            val cpuABI = Build.CPU_ABI
            // Any ABI string without arm64-v8a, x86 included, falls back to the armeabi_v7a
            // archive name.
            val file = "tx_beauty_assets_" + (if (cpuABI.contains("arm64-v8a")) "arm64_v8a" else "armeabi_v7a")
            AssetsPreLoader.getAsset(file) { assetFileInfo ->
                assetFileInfo?.let {
                    Log.d("TXBeautyExtraModulesManager", "so down complete")
                    AsyncTaskUtil.executeIOIntensiveTask {
                        try {
                            OtherUtil.unzipFile(File(assetFileInfo.localPath), localModulePath.absolutePath)
                            Log.d("TXBeautyExtraModulesManager", "so unzip complete")
                        } catch (e: Throwable) {
                            Log.d("TXBeautyExtraModulesManager", "so unzip error")
                            localModulePath.deleteRecursively()
                        } finally {
                            // This runs whether or not unzipping worked, so after a failed unzip
                            // the library is still started on the deleted path and its own result
                            // goes to the callback.
                            withMainDispatcher {
                                parseData()
                            }
                        }
                    }
                }
                // A missing asset skips the library start entirely and reports false.
                if (assetFileInfo == null) {
                    callback(false)
                }
            }
        }

    }

}
