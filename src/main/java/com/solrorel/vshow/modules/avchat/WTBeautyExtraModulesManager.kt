package com.solrorel.vshow.modules.avchat

import com.solrorel.vshow.base.withMainDispatcher
import com.solrorel.vshow.beautylibrary.WTBeautyBean
import com.solrorel.vshow.constants.FileDirs
import com.solrorel.vshow.modules.other.AssetsPreLoader
import com.solrorel.vshow.util.AsyncTaskUtil
import com.solrorel.vshow.util.JSONUtil
import com.solrorel.vshow.util.Log
import com.solrorel.vshow.util.OtherUtil
import java.io.File

/**
 * 美颜扩展模块 of the WT beauty engine: the filter and sticker tabs that are not bundled with the
 * app. They are fetched once as an asset bundle and unpacked into FileDirs.beautyExtraModulePath;
 * the callback gets the tabs its beauty.json lists and the folder that holds their files, or no
 * tabs when the bundle can't be had.
 */
object WTBeautyExtraModulesManager {

    private const val ASSET_KEY = "wt_beauty_extra_module"

    fun getExtraModules(callback: (MutableList<WTBeautyBean.Beauty>, String) -> Unit) {
        val localModulePath = FileDirs.beautyExtraModulePath

        fun parseData() {
            val modules = try {
                JSONUtil.fromJSON(File(localModulePath, "beauty.json").readText(), WTBeautyBean::class.java).beauty
            } catch (e: Throwable) {
                mutableListOf()
            }
            callback(modules, localModulePath.absolutePath)
        }

        if (localModulePath.isDirectory) {
            parseData()
            return
        }
        AssetsPreLoader.getAsset(ASSET_KEY) { asset ->
            if (asset == null) {
                callback(mutableListOf(), localModulePath.absolutePath)
                return@getAsset
            }
            AsyncTaskUtil.executeIOIntensiveTask {
                try {
                    OtherUtil.unzipFile(File(asset.localPath), localModulePath.absolutePath)
                } catch (e: Throwable) {
                    Log.d("WTBeautyExtraModulesManager", "unzip error")
                    localModulePath.deleteRecursively()
                }
                withMainDispatcher { parseData() }
            }
        }
    }
}
