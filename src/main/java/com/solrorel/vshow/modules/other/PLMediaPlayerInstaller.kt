/*
 * Installs the native .so libraries for a media player by picking the archive that matches the
 * device's CPU ABI and fetching it through AssetsPreLoader. It unzips the archive on an IO task
 * and passes the extracted libraries to ShareObjectInstaller. The outcome goes back through the
 * callback; after extraction it is posted on the main dispatcher. A successful install sets a flag
 * that makes later calls return true at once.
 */
package com.solrorel.vshow.modules.other

import android.content.Context
import android.os.Build
import com.solrorel.vshow.base.withMainDispatcher
import com.solrorel.vshow.constants.FileDirs
import com.solrorel.vshow.util.AsyncTaskUtil
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.util.ShareObjectInstaller
import java.io.File

object PLMediaPlayerInstaller {

    /**
     * Set only from ShareObjectInstaller's result, so a failed install leaves it false and the
     * next call tries again.
     */
    private var installed = false

    fun install(context: Context, callback: (Boolean) -> Unit) {
        if (installed) {
            callback(true)
            return
        }
        // Any primary ABI string lacking arm64-v8a, x86 included, gets the armeabi-v7a archive.
        val plStream = if (Build.CPU_ABI.contains("arm64-v8a")) {
            "share_object_arm64_v8a"
        } else {
            "share_object_armeabi_v7a"
        }
        AssetsPreLoader.getAsset(plStream) { asset ->
            if (asset == null) {
                callback(false)
                return@getAsset
            }
            AsyncTaskUtil.executeIOIntensiveTask {
                //解压到相应的路径
                val destFile = File(FileDirs.fileDir, plStream)
                try {
                    OtherUtil.unzipFile(File(asset.localPath), destFile.absolutePath)
                } catch (e: Throwable) {
                    // 解压失败, 删除原文件
                    File(asset.localPath).delete()
                    withMainDispatcher {
                        callback(false)
                    }
                    return@executeIOIntensiveTask
                }
                // A missing directory or one with no .so files gives an empty list, so success
                // then rests on ShareObjectInstaller.
                val files = destFile.listFiles()?.filter {
                    it.name.endsWith(".so")
                } ?: ArrayList()
                installed = ShareObjectInstaller.install(context, *files.toTypedArray())
                withMainDispatcher {
                    callback(installed)
                }
            }
        }
    }

    fun isInstalled() = installed
}
