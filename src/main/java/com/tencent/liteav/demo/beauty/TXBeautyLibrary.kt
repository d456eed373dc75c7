/*
 * Copies native libraries from the folder at soPath into the app's private "libs" directory,
 * points TXLiveBase at that copy, and registers licences for the live and UGC SDKs. The result is
 * reported through the callback. Once a load has succeeded, loadSuccess makes later init calls
 * skip the copy; they only log licence info and the SDK version, then report true. copyFolder
 * walks the source tree recursively and stops at the first failure. init reports false on that
 * failure, on a missing source folder, or on any caught exception.
 */
package com.tencent.liteav.demo.beauty

import android.content.Context
import android.util.Log

import com.tencent.rtmp.TXLiveBase
import com.tencent.ugc.TXUGCBase

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * A Kotlin object, so loadSuccess and the licence fields are shared by every caller in the
 * process.
 */
object TXBeautyLibrary {
    private val licenceURL = "YOUR_LIVE_SDK_LICENCE_URL"; // TXLiveSDK 的 licence 地址
    private val licenceKey = "YOUR_LICENCE_KEY"
    private val ugcSDKLicenceURL =
        "YOUR_UGC_SDK_LICENCE_URL" // TXUgcSDK 的 licence 地址
    private val ugcSDKLicenceKey = "YOUR_LICENCE_KEY"

    /**
     * Set only after the copy and licence registration succeed. It is never reset, so once true
     * every later init takes the early-return path.
     */
    private var loadSuccess = false

    fun init(application: Context, soPath: String, callback: (isLoadSuccess: Boolean) -> Unit) {
        if (loadSuccess) {
            Log.d(
                "TXBeautyLibrary",
                TXLiveBase.getInstance().getLicenceInfo(application)
            )
            Log.d(
                "TXBeautyLibrary",
                "SDKVersion:" + TXLiveBase.getSDKVersionStr()
            )
            callback(true)
            return
        }
        // getDir creates the private directory if it does not exist yet; the libraries end up
        // under it, not at soPath.
        val dir = application.getDir("libs", Context.MODE_PRIVATE)
        val path = dir.absolutePath
        try {
            val libs = File(soPath)
            // copyFolder runs only when soPath exists. If either check fails, control falls out of
            // the try and reaches callback(false).
            if (libs.exists() && copyFolder(soPath, path)) {
                // The library path is the copied folder, so the live SDK loads from app-private
                // storage.
                TXLiveBase.setLibraryPath(path)
                TXLiveBase.setConsoleEnabled(true)
                TXLiveBase.getInstance()
                    .setLicence(application, licenceURL, licenceKey)
                TXUGCBase.getInstance()
                    .setLicence(application, ugcSDKLicenceURL, ugcSDKLicenceKey)
                Log.d(
                    "TXBeautyLibrary",
                    TXLiveBase.getInstance().getLicenceInfo(application)
                )
                Log.d(
                    "TXBeautyLibrary",
                    "SDKVersion:" + TXLiveBase.getSDKVersionStr()
                )
                // The callback fires before loadSuccess is set, so the flag still reads false
                // while the callback runs.
                callback(true)
                loadSuccess = true
                return
            }
        } catch (e: Exception) {
            Log.d("TXBeautyLibrary", "init error")
            e.printStackTrace()
        }
        // Reached when the source is missing, the copy fails or an exception was caught.
        callback(false)
    }

    /**
     * 复制文件夹
     *
     * @param oldPath  String 原文件夹路径  如：/sdcard/data/aaa
     * @param newPath  String 复制后路径  如：/sdcard/zzz/
     * @return boolean
     */
    private fun copyFolder(oldPath: String, newPath: String): Boolean {
        // Creates the destination along with any missing parents. An existing folder is reused,
        // and same-named files in it are overwritten.
        val newFile = File(newPath)
        if (!newFile.exists()) {
            if (!newFile.mkdirs()) {
                Log.e("TXBeautyLibrary", "无法创建路径")
                return false
            }
        }
        val oldFile = File(oldPath)
        // list() returns null when oldPath is not a readable directory, which leads to the false
        // at the end. An empty folder returns true with only the destination created.
        val files = oldFile.list()
        if (files != null) {
            var temp: File
            Log.i("TXBeautyLibrary", "files.length: " + files.size)
            for (file in files) { // 遍历目录
                // Example: oldPath "/sdcard/a/" with entry "x.so" gives "/sdcard/a/x.so". Without
                // the trailing slash, a separator is inserted.
                temp =
                    if (oldPath.endsWith(File.separator)) {
                        File(oldPath + file)
                    } else {
                        File(oldPath + File.separator + file)
                    }
                if (temp.isDirectory) {  //如果是子文件夹
                    // Child paths are joined with "/", and a failure anywhere in a subfolder
                    // aborts the whole copy.
                    if (!copyFolder(oldPath + "/" + file, newPath + "/" + file)) {
                        return false
                    }
                } else {
                    // Each entry must exist, be a regular file and be readable, or the copy stops
                    // with false.
                    if (!temp.exists()) {
                        Log.e("TXBeautyLibrary", "copyFolder: oldFile not exist")
                        return false
                    } else if (!temp.isFile) {
                        Log.e("TXBeautyLibrary", "copyFolder: oldFile not file")
                        return false
                    } else if (!temp.canRead()) {
                        Log.e("TXBeautyLibrary", "copyFolder: oldFile cannot read")
                        return false
                    }
                    try {
                        FileInputStream(temp).use { fileInputStream ->
                            FileOutputStream(newPath + "/" + temp.name).use { fileOutputStream ->
                                val buffer = ByteArray(1024)
                                var byteRead: Int
                                // Copies in 1024-byte chunks until read returns -1. Example: a
                                // 2500-byte file is written as 1024, 1024 and 452 bytes.
                                while (-1 != fileInputStream.read(buffer).also { byteRead = it }) {
                                    fileOutputStream.write(buffer, 0, byteRead)
                                }
                                fileOutputStream.flush()
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        return false
                    }
                    // The new file is made readable, writable and executable. The return values of
                    // these calls are not checked, so a failure here does not fail the copy.
                    val newF = File(newPath + "/" + temp.name)
                    newF.setWritable(true)
                    newF.setReadable(true)
                    newF.setExecutable(true)
                }
            }
        } else {
            return false
        }
        // Reached only when every entry was copied.
        return true
    }
}
