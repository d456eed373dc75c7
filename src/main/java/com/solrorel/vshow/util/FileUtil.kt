/*
 * Static helpers for parsing path strings, placing voice recordings in a "voiceTemp" folder under
 * the app's external cache, resolving resource names to URLs, saving, recompressing and rotating
 * bitmaps, reading EXIF orientation, emptying folders and looking up MIME types. The object keeps
 * no state. Both voice path helpers create the folder through the private createDirs before
 * returning a path, and getMimeType depends on getSuffix for the extension.
 */
package com.solrorel.vshow.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.webkit.MimeTypeMap
import com.solrorel.vshow.VShowApplication
import com.solrorel.vshow.constants.FileDirs
import com.solrorel.vshow.net.http.Apis
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

object FileUtil {

    /**
     * Returns the text after the last '/', e.g. "a/b/c.mp3" gives "c.mp3"; empty input, no slash
     * or a trailing slash ("a/b/") returns the input unchanged.
     */
    fun getFileNameFromPath(filepath: String): String {
        var filepath = filepath
        if (filepath.isNotEmpty()) {
            val last = filepath.lastIndexOf('/')
            if (last > -1 && last < filepath.length - 1) {
                filepath = filepath.substring(last + 1)
            }
        }
        return filepath
    }

    /**
     * Takes the text after the last dot, e.g. "clip.tar.gz" gives "gz"; returns "" when there is
     * no dot or the dot is the last character.
     */
    fun getExtensionName(filename: String): String {
        if (filename.isNotEmpty()) {
            val dot = filename.lastIndexOf('.')
            return if (dot > -1 && dot < filename.length - 1) {
                filename.substring(dot + 1)
            } else {
                ""
            }
        }
        return ""
    }

    /**
     * Cuts from the last dot onward, e.g. "clip.tar.gz" gives "clip.tar" and "name." gives "name";
     * input with no dot is returned unchanged.
     */
    fun getFileNameNoEx(filename: String): String {
        var filename = filename
        if (filename.isNotEmpty()) {
            val dot = filename.lastIndexOf('.')
            if (dot > -1 && dot < filename.length) {
                filename = filename.substring(0, dot)
            }
        }
        return filename
    }

    fun getVoiceFileSavePath(): String {
        // The !! throws NullPointerException when external storage gives no cache dir.
        val cacheDir = VShowApplication.Companion.getInstance().getExternalCacheDir()!!
        val fileName = File(cacheDir.getAbsolutePath(), "voiceTemp")
        if (!fileName.exists()) {
            createDirs(fileName)
        }
        // A trailing slash is added so callers can append a file name directly.
        return fileName.getAbsolutePath() + "/"
    }

    /**
     * Builds the same path as getVoiceFileSavePath with filename appended, creating the folder if
     * needed.
     */
    fun getVoiceFilePath(filename: String): String {
        val cacheDir = VShowApplication.Companion.getInstance().getExternalCacheDir()!!
        val fileName = File(cacheDir.getAbsolutePath(), "voiceTemp")
        if (!fileName.exists()) {
            createDirs(fileName)
        }
        return fileName.getAbsolutePath() + "/" + filename
    }

    fun deleteCacheFile(fileName: String) {
        val file = File(fileName)
        if (file.exists()) {
            // The delete result is ignored, so failures are silent.
            file.delete()
        }
    }

    fun getFileUrl(urlParam: String): String {
        var urlParam = urlParam
        if (!urlParam.contains("http://") && !urlParam.contains("https://") && !File(urlParam).exists() && !urlParam.contains(
                        "file:"
                )) {
            val originPath =
                    FileDirs.cacheDir.toString() + File.separator + urlParam
            if (File(originPath).exists()) {
                urlParam = "file://" + originPath
            } else {
                urlParam = Apis.getAssetsHost() + urlParam
            }
        }
        return urlParam
    }

    /**
     * Overwrites bitPath with a quality-90 JPEG. An IOException is printed and swallowed, and the
     * absolute path is returned either way.
     */
    fun saveBitmap(bitmap: Bitmap, bitPath: String): String {
        val file = File(bitPath)
        if (file.exists()) {
            file.delete()
        }
        try {
            FileOutputStream(file).use { out ->
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                    out.flush()
                    out.close()
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return file.getAbsolutePath()
    }

    /**
     * 通过指定质量压缩图片
     */
    fun compressByQuality(bitmap: Bitmap, quality: Int): Bitmap {
        val baos = ByteArrayOutputStream()
        // The image is encoded to JPEG in memory and decoded again, so the returned bitmap carries
        // the quality loss while the input bitmap is left as it was.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)

        val baosByte = baos.toByteArray()
        val bitmap = BitmapFactory.decodeByteArray(baosByte, 0, baosByte.size)
        Log.i("info", "图片大小：" + bitmap.getByteCount())
        return bitmap
    }


    fun rotateBitmap(angle: Int, bitmap: Bitmap): Bitmap {

        //旋转图片 动作
        val matrix = Matrix()
        matrix.postRotate(angle.toFloat())
        // 创建新的图片
        val resizedBitmap = Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true
        )
        return resizedBitmap
    }

    /**
     * @描述：删除文件夹下面的文件
     */
    fun deleteDirWihtFile(dir: File?) {
        if (dir == null || !dir.exists() || !dir.isDirectory)
        // 为空、不存在或不是目录时退出方法
            return
        // Files are deleted at every depth, but the given folder and its subfolders stay in place.
        for (file in dir.listFiles()) {
            // 遍历目录下所有的文件
            if (file.isFile())
            // 判断是否为文件
                file.delete()
            // 为文件删除
            else if (file.isDirectory())
            // 为目录时调用删除本目录方法
                deleteDirWihtFile(file)
        }
    }

    /**
     * 获取图片角度，如果图片不方正，可以根据这个值做相应的旋转，使图片展示方正
     */
    fun getImageOrientation(imageLocalPath: String): Int {
        // Returns the raw EXIF orientation constant, not degrees, so it must be mapped to an angle
        // before rotateBitmap; ORIENTATION_NORMAL is returned if the tag is absent or reading
        // fails.
        var orientation = ExifInterface.ORIENTATION_NORMAL
        try {
            // 读取图片文件信息
            val exifInterface = ExifInterface(imageLocalPath)
            orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, orientation)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return orientation
    }

    /**
     * Returns true at once for an existing directory, and deletes a plain file at the path. It
     * then tries mkdirs, a shell "mkdir -p" with errors ignored, and finally creating missing
     * ancestors one by one. The result reports whether a directory exists at the end.
     */
    private fun createDirs(dir: File): Boolean {
        if (dir.exists()) {
            if (!dir.isDirectory()) {
                dir.delete()
            } else {
                return true
            }
        }
        var result = dir.mkdirs()
        if (!result && !dir.exists()) {
            try {
                Runtime.getRuntime().exec("mkdir -p " + dir.getAbsolutePath())
            } catch (e: Throwable) {
            }

        }
        if (!result && !dir.mkdirs() && !dir.exists()) {
            val parts = ArrayList<File>()
            var last = dir
            var parent: File? = null
            // Collects the missing ancestors of dir, outermost first, e.g. for /a/b/c where only
            // /a exists the list is [/a/b].
            while ((last!!.getParentFile().also { parent = it }) != null && !parent!!.exists()) {
                parts.add(0, parent!!)
                last = parent!!
            }
            for (p in parts) {
                if (!p.mkdirs()) {
                    p.mkdir()
                }
            }
        }
        return dir.exists() && dir.isDirectory()
    }

    /**
     * Gives the lowercased extension of an existing non-directory file, e.g. "Photo.JPG" gives
     * "jpg"; returns null for null, missing or directory input, for a name without a dot, and for
     * a name ending in a dot.
     */
    private fun getSuffix(file: File?): String? {
        var suffix: String? = null

        // 如果不是目录
        if (file != null && file.exists() && !file.isDirectory) {
            val fileName = file.name
            // 文件名不为空
            if (fileName != "") {
                // 判断文件名是否以.结尾
                if (!fileName.endsWith(".")) {
                    // 返回文件扩展名
                    val defaultValue = fileName.lastIndexOf(".")
                    if (defaultValue != -1) {
                        suffix = fileName.substring(defaultValue + 1).lowercase(Locale.US)
                    }
                }
            }
        }
        return suffix
    }

    fun getMimeType(file: File): String {
        // This fallback is used when there is no suffix or MimeTypeMap does not know the
        // extension.
        var mimeType = "file/*"
        val extension = getSuffix(file)
        if (extension != null) {
            val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            if (!type.isNullOrEmpty()) {
                mimeType = type
            }
        }
        return mimeType
    }

}
