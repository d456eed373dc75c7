/*
 * Resolves the app's working directories once, on first use of the object, from
 * VShowApplication.instance. The cache root prefers external cache and falls back to internal
 * cache. Each module directory is then placed under a files folder beside that root.
 */
package com.solrorel.vshow.constants

import android.os.Environment
import com.solrorel.vshow.VShowApplication
import java.io.File

/**
 * 存放创建的保存文件夹目录
 */

object FileDirs {
    val safeCacheDir: File = VShowApplication.instance.cacheDir!!
    val cacheDir: File
    val fileDir: File
    val giftEffectsDir: File

    /**
     * 美颜扩展模块目录
     */
    val beautyExtraModulePath: File

    /**
     * 腾讯美颜扩展模块目录
     */
    val TXBeautyExtraModulePath: File

    /**
     * 语言检测文件路径
     */
    val languageDetectorModulePath : File

    /**
     * 匹配效果目录
     */
    val matchEffectPath : File

    /**
     * 提现奖励效果目录
     */
    val withdrawPrizePath : File

    val savePicDir: File

    init {
        var extraDir: File? = VShowApplication.instance.externalCacheDir
        if (extraDir == null) {
            extraDir = safeCacheDir
        }
        cacheDir = extraDir
        // Takes the sibling of cacheDir, so a root ending in /cache yields a /files folder next to
        // it.
        fileDir = File(cacheDir.parentFile, "files")
        giftEffectsDir = File(fileDir, "gift_effects")
        beautyExtraModulePath = File(fileDir, "beauty_extra_module")
        TXBeautyExtraModulePath = File(fileDir, "tx_beauty_extra_module")
        languageDetectorModulePath = File(fileDir, "lang_check_profiles")
        matchEffectPath = File(fileDir, "match_effect")
        withdrawPrizePath = File(fileDir, "withdraw_prize")
        savePicDir = File(Environment.getExternalStorageDirectory(), "vshow")
        // Only cacheDir and fileDir are created here. The subfolders and savePicDir stay plain
        // paths until some caller creates them.
        cacheDir.mkdirs()
        fileDir.mkdirs()
    }

}
