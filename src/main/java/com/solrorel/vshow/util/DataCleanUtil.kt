/*
 * Measures and empties the app's storage. Cache size is summed recursively over the FileDirs cache
 * directory, the context cache directory and, when external storage is mounted, the external
 * cache; the total is then turned into a readable B/KB/MB/GB/TB string. Every cleaning method goes
 * through deleteFilesByDirectory, which empties a directory's contents but keeps the directory
 * itself. cleanApplicationData chains the cache, database, shared-preference and files cleaners,
 * and the object keeps no state of its own.
 */
package com.solrorel.vshow.util

import android.content.Context
import android.os.Environment
import com.solrorel.vshow.constants.FileDirs
import java.io.File
import java.math.BigDecimal

object DataCleanUtil {

    /**
     * 获取目录及文件大小
     *
     * @param context context
     * @return String 文件大小
     */
    fun getCacheSize(context: Context): String {
        // Sizes add up as Long bytes, and a directory that can't be listed adds 0.
        var size = getFolderSize(FileDirs.cacheDir)
        size += getFolderSize(context.cacheDir)
        // The external cache is counted only when storage is mounted and the directory is
        // available, the same condition cleanInternalCache uses before deleting it.
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED && context.externalCacheDir != null) {
            size += getFolderSize(context.externalCacheDir!!)
        }
        return getFormatSize(size.toDouble())
    }

    /**
     * 清除内部缓存
     *
     * @param context context
     */
    fun cleanInternalCache(context: Context) {
        deleteFilesByDirectory(FileDirs.cacheDir)
        // 清空 /data/data/com.solrorel.vshow/cache/目录
        deleteFilesByDirectory(context.cacheDir)
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED && context.externalCacheDir != null) {
            deleteFilesByDirectory(context.externalCacheDir!!)
        }
    }

    /**
     * 清除数据库
     * 清空 /data/data/com.solrorel.vshow/databases/ 目录
     * @param context context
     */
    fun cleanDatabases(context: Context) {
        // Removes the files inside the package's databases directory but leaves the directory;
        // cleanDatabaseByName instead removes one database through Context.deleteDatabase.
        deleteFilesByDirectory(File("/data/data/" + context.packageName + "/databases"))
    }

    /**
     * 清空/data/data/com.solrorel.vshow/shared_prefs目录
     * @param context context
     */
    fun cleanSharedPreference(context: Context) {
        deleteFilesByDirectory(File("/data/data/${context.packageName}/shared_prefs"))
    }

    /**
     * 清除数DatabaseByName
     *
     * @param context context
     * @param dbName  数据库名
     */
    fun cleanDatabaseByName(context: Context, dbName: String?) {
        context.deleteDatabase(dbName)
    }

    /**
     * 清除文件filesDir
     */
    fun cleanFiles() {
        deleteFilesByDirectory(FileDirs.fileDir)
    }

    /**
     * 清除外部cache目录
     */
    fun cleanExternalCache(context: Context) {
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            // externalCacheDir may be null here, and deleteFilesByDirectory then does nothing.
            deleteFilesByDirectory(context.externalCacheDir)
        }
    }

    /**
     * 清除自定义路径下的文件，使用需小心，请不要误删。
     * 而且只支持目录下的文件删除
     *
     * @param filePath filePath
     */
    fun cleanCustomCache(filePath: String) {
        deleteFilesByDirectory(File(filePath))
    }

    /**
     * 清除应用所有数据
     *
     * @param context context
     */
    fun cleanApplicationData(context: Context) {
        // Caches are cleared first, then databases, shared preferences and FileDirs.fileDir; each
        // step only empties directories, so the directories themselves stay in place.
        cleanInternalCache(context)
        cleanExternalCache(context)
        cleanDatabases(context)
        cleanSharedPreference(context)
        cleanFiles()
    }

    private fun deleteFilesByDirectory(directory: File?) {
        if (directory != null && directory.exists() && directory.isDirectory && directory.listFiles() != null) {
            // Children are deleted depth-first: recursion empties a subdirectory before its own
            // delete, since File.delete does not remove a non-empty directory; the result of each
            // delete is not checked.
            for (item in directory.listFiles()!!) {
                if (item.isDirectory) {
                    deleteFilesByDirectory(item)
                }
                item.delete()
            }
        }
    }

    private fun getFolderSize(file: File): Long {
        var size: Long = 0
        try {
            // listFiles returns null for a path that is not a directory or can't be read, giving
            // 0; if an exception is thrown, the sum gathered so far is returned.
            val fileList = file.listFiles() ?: return 0
            for (i in fileList.indices) {
                // 如果下面还有文件
                if (fileList[i].isDirectory) {
                    size += getFolderSize(fileList[i])
                } else {
                    size += fileList[i].length()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return size
    }

    /**
     * Divides by 1024 at each step and uses the first unit whose value is at least 1, rounded
     * half-up to two places: 1536 bytes gives "1.50KB", while 512 stays in bytes as "512.0B" from
     * Double.toString.
     */
    private fun getFormatSize(size: Double): String {
        val kiloByte = size / 1024
        if (kiloByte < 1) {
            return size.toString() + "B"
        }
        val megaByte = kiloByte / 1024
        if (megaByte < 1) {
            val result1 = BigDecimal(kiloByte.toString())
            return result1.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString().toString() + "KB"
        }
        val gigaByte = megaByte / 1024
        if (gigaByte < 1) {
            val result2 = BigDecimal(megaByte.toString())
            return result2.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "MB"
        }
        val teraBytes = gigaByte / 1024
        if (teraBytes < 1) {
            val result3 = BigDecimal(gigaByte.toString())
            return result3.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "GB"
        }
        val result4 = BigDecimal(teraBytes)
        return result4.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "TB"
    }
}
