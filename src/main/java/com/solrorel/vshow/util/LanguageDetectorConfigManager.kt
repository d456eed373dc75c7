/*
 * Prepares language-detection profiles and reports success through a callback. On the first call,
 * or when the profile path is missing or is a file, it deletes that path, fetches the
 * "lang_check_res" asset, unzips it there on an I/O task and then loads the profiles. Otherwise it
 * loads from the existing directory on an I/O task. Loading is skipped when DetectorFactory
 * already holds languages.
 */
package com.solrorel.vshow.util

import com.cybozu.labs.langdetect.DetectorFactory
import com.solrorel.vshow.constants.FileDirs
import com.solrorel.vshow.modules.other.AssetsPreLoader
import java.io.File

object LanguageDetectorConfigManager {
    /**
     * Stays true until the end of the first call; while true, the profile directory is always
     * rebuilt from the asset.
     */
    private var first = true

    fun getConfigConfig(callback: ((Boolean) -> Unit)) {
        val languageDetectorModulePath = FileDirs.languageDetectorModulePath

        // Reports false when the directory is missing or empty or loading throws, and true
        // otherwise.
        val parseData = {
            if (languageDetectorModulePath.exists() &&
                (languageDetectorModulePath.list()?.isNotEmpty() == true)
            ) {
                try {
                    // Profiles an earlier call loaded stay; loading them again throws "duplicate".
                    synchronized(DetectorFactory::class.java) {
                        if (DetectorFactory.getLangList().isEmpty()) DetectorFactory.loadProfile(languageDetectorModulePath)
                    }
                    callback(true)
                } catch (_: Exception) {
                    callback(false)
                }
            } else {
                callback(false)
            }
            Unit
        }

        // After the first call an existing directory is reused as is, so an empty directory
        // reports false without re-extraction.
        if (!first && languageDetectorModulePath.exists() && !languageDetectorModulePath.isFile) {
            AsyncTaskUtil.executeIOIntensiveTask {
                parseData()
            }
        } else {
            try {
                // Clears old contents before unzipping, and ignores any failure here.
                val s = Runtime.getRuntime()
                    .exec("rm -rf ${languageDetectorModulePath.absolutePath}")
                s.waitFor()
                s.destroy()
            } catch (_: Throwable) {
            }
            AssetsPreLoader.getAsset("lang_check_res") { resFile ->
                if (resFile == null) callback(false)
                resFile?.also {
                    AsyncTaskUtil.executeIOIntensiveTask {
                        try {
                            OtherUtil.unzipFile(File(it.localPath), languageDetectorModulePath.toString())
                            parseData()
                        } catch (_: Throwable) {
                            callback(false)
                        }
                    }
                }
            }
        }
        // Cleared whatever the outcome, so a failed first setup is retried only if the path is
        // later missing or is a file.
        first = false
    }
}
