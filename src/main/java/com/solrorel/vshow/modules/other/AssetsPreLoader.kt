package com.solrorel.vshow.modules.other

import android.os.Handler
import android.os.Looper
import com.solrorel.vshow.constants.FileDirs
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.util.DownloadManager
import com.solrorel.vshow.util.DownloadManager.DownloadStatus
import java.io.File

/**
 * Named asset bundles (zip archives of effects, native modules and data files, e.g.
 * "give_away_coins", "match_effect", "lang_check_res") fetched from the asset host as
 * assets/android/<name>.zip and kept in the cache folder. A bundle already there is handed back
 * without fetching again; delete its file to have it fetched anew. Callers unpack it themselves.
 */
object AssetsPreLoader {

    private val assetsDir = File(FileDirs.cacheDir, "assets")
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * A bundle on this device: its name and the path of its archive.
     */
    class Asset(val key: String, val localPath: String)

    /**
     * Hands back the bundle named key on the main thread, or null when it could not be fetched.
     */
    fun getAsset(key: String, callback: (Asset?) -> Unit) {
        val localFile = File(assetsDir, "$key.zip")
        if (localFile.isFile) {
            mainHandler.post { callback(Asset(key, localFile.absolutePath)) }
            return
        }
        DownloadManager.download(Apis.getAssetsFullUrl("assets/android/$key.zip"), assetsDir) { status, _, _, file ->
            when (status) {
                DownloadStatus.SUCCESS -> mainHandler.post {
                    callback(if (file != null) Asset(key, file.absolutePath) else null)
                }
                DownloadStatus.FAILED, DownloadStatus.CANCELLED -> mainHandler.post { callback(null) }
                else -> {
                }
            }
        }
    }
}
