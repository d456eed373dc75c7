/*
 * Groups standalone helpers: finding the Activity behind a Context, clipboard copy, MD5 hex
 * digests of strings, bytes and file prefixes, digit grouping, zip and unzip, gzip string round
 * trips, GBK byte-length truncation and RecyclerView grid sizing. The methods do not call each
 * other except thin wrappers such as md5_code(String) and format3Num. The only shared value is
 * DEFAULT_CHARSET, used by string hashing and by both gzip methods so compressed text decodes back
 * to the same characters. The two span methods return a GridLayoutManager whose span count is a
 * pixel width, so each item's span is its own width in pixels.
 */
package com.solrorel.vshow.util

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Paint
import android.text.TextUtils
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.GridLayoutManager.SpanSizeLookup
import com.solrorel.vshow.R
import com.solrorel.vshow.model.UserTagList
import com.solrorel.vshow.util.ScreenUtil.dp2px
import com.solrorel.vshow.util.ScreenUtil.screenWidth
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.charset.Charset
import java.security.MessageDigest
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

object OtherUtil {

    val DEFAULT_CHARSET = Charset.forName("UTF-8")

    /**
     * Walks the ContextWrapper chain through baseContext until an Activity turns up. It returns
     * null once it reaches a context that is not a wrapper without finding one, as with an
     * application context.
     */
    fun findContextTargetActivity(context: Context): Activity? {
        var con = context
        while (con != null) {
            if (con is Activity) {
                return con
            }
            if (con is ContextWrapper) {
                con = con.baseContext
            } else {
                break
            }
        }
        return null
    }

    fun copyToClipboard(context: Context, text: String?) {
        // Null or empty text returns early, so the clipboard is untouched and no success toast is
        // shown.
        if (TextUtils.isEmpty(text)) {
            return
        }
        val cmb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Label", text)
        cmb.setPrimaryClip(clip)
        ToastUtils.showToast(R.string.copy_success)
    }

    fun md5_code(str: String): String{
        return md5_code(str.toByteArray(DEFAULT_CHARSET))
    }

    /**
     * Yields lowercase hex, 32 characters for the 16-byte MD5 digest. Any exception is printed and
     * turned into an empty string instead of being thrown.
     */
    fun md5_code(src: ByteArray): String {
        try {
            // 获得MD5摘要算法的 MessageDigest 对象
            val mdInst = MessageDigest.getInstance("MD5")
            // 使用指定的字节更新摘要
            mdInst.update(src)
            // 获得摘要
            val md = mdInst.digest()
            // 把摘要转换成十六进制的字符串形式
            val sb = StringBuffer()
            md.forEach {
                // Masking with 0xFF maps negative bytes to 0..255, so byte -1 becomes "ff", and
                // byte 10 becomes "a", which is padded to "0a".
                var stmp = Integer.toHexString(it.toInt() and 0xFF)
                if (stmp.length < 2) {
                    stmp = "0$stmp"
                }
                sb.append(stmp)
            }
            return sb.toString()
        }catch (e: Exception){
            e.printStackTrace()
            return ""
        }
    }

    /**
     * Hashes at most the first 100 KB, so two files that share their first 102400 bytes give the
     * same result. It returns null for anything that is not a regular file or when reading fails.
     */
    fun md5_file_100KB(file: File): String? {
        if (!file.isFile) {
            return null
        }
        val byte_size = 1024 * 100
        // The buffer is the smaller of the file length and 102400; a 5,000-byte file gets a
        // 5,000-byte buffer.
        val buffer = ByteArray(if (byte_size > file.length()) file.length().toInt() else byte_size)
        val digest: MessageDigest
        try {
            digest = MessageDigest.getInstance("MD5")
            // Only one read call is made, and the digest covers just the byte count that call
            // returned, which can be less than the buffer size.
            val len = FileInputStream(file).use { fis -> fis.read(buffer) }
            digest.update(buffer, 0, len)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

        val bb = digest.digest()
        return byteArrayToHex(bb)
    }

    /**
     * Produces the same two-digit lowercase hex per byte as md5_code.
     */
    private fun byteArrayToHex(b: ByteArray): String {
        var hs = ""
        // 从左到右，依次获取数
        for (i in b.indices) {
            var stmp = Integer.toHexString(b[i].toInt() and 0xFF)
            if (stmp.length == 1) {
                hs = hs + "0" + stmp
            } else {
                hs += stmp
            }
            // 分隔符（当前为空）
            if (i < b.size - 1) {
                hs = "$hs"
            }
        }
        return hs
    }

    /**
     * Groups characters from the right into chunks of the given length by working on the reversed
     * string. For example, formatNum(3, 1234567) reverses to "7654321", builds "765,432,1" and
     * reverses that to "1,234,567". Null gives "".
     */
    fun formatNum(length: Int, num: Any?): String {
        if (num == null) {
            return ""
        }
        val numStr = num.toString()
        val reverseNum = numStr.reversed()
        val splitNum = StringBuilder()
        for (index in reverseNum.indices) {
            val beginIndex = index * length
            val endIndex = beginIndex + length
            if (endIndex <= reverseNum.length) {
                val f3Num = reverseNum.substring(beginIndex, endIndex)
                splitNum.append(f3Num).append(",")
            } else {
                val f3Num = reverseNum.substring(beginIndex)
                splitNum.append(f3Num)
                break
            }
        }

        // When the character count is a multiple of length, the last loop pass appends an empty
        // tail after a comma. For example, "123456" builds "654,321," and returns "123,456" once
        // that comma is dropped.
        if (splitNum.endsWith(",")) {
            return splitNum.substring(0, splitNum.length - 1).reversed()
        }
        return splitNum.toString().reversed()
    }

    fun format3Num(num: Any?): String {
        return formatNum(3, num)
    }

    /**
     * A URL with no slash is named by its hashCode in decimal. A URL ending in "/" yields an empty
     * name, and query strings stay in the name.
     */
    fun getFileName(url: String): String{
        val lastSlashIndex = url.lastIndexOf("/")
        val fileName = if (lastSlashIndex < 0){
             url.hashCode().toString()
        } else {
            url.substring(lastSlashIndex + 1)
        }

        return fileName
    }

    /**
     * Extracts every entry below outputPath and overwrites existing files. Entries whose canonical
     * path falls outside that directory are skipped silently, and the ZipFile is closed in finally
     * even if extraction throws.
     */
    fun unzipFile(file: File, outputPath: String){
        val zipFile = ZipFile(file)
        val enumeration = zipFile.entries()
        val buff = ByteArray(81960)
        // The trailing separator stops a sibling directory such as "out2" from passing the prefix
        // check for "out".
        val outputDirPath = File(outputPath).canonicalPath + File.separator
        try {
            while (enumeration.hasMoreElements()){
                val entry = enumeration.nextElement()
                val entryName = entry.name
                val desFile = File(outputPath, entryName)

                // 防止 zip 路径穿越
                if (!desFile.canonicalPath.startsWith(outputDirPath)) {
                    continue
                }
                if (entry.isDirectory){
                    if (!desFile.exists()) {
                        desFile.mkdirs()
                    }
                }else{
                    // Parent directories are created for file entries because an archive need not
                    // list a directory entry before its files.
                    val dir = desFile.parentFile
                    if(dir != null && !dir.exists()){
                        dir.mkdirs()
                    }
                    zipFile.getInputStream(entry).use { input ->
                        desFile.outputStream().use { output ->
                            while (true){
                                val readSize = input.read(buff)
                                if (readSize == -1){
                                    break
                                }
                                output.write(buff, 0, readSize)
                            }
                            output.flush()
                        }
                    }
                }
            }
        } finally {
            zipFile.close()
        }
    }

    /**
     * Each source goes to the archive root under its bare name, so two sources with the same name
     * make ZipOutputStream throw a duplicate entry exception. Closing through use writes the
     * archive's central directory.
     */
    fun zipFile(outputFile: File, vararg srcFiles: File){
        val buf = ByteArray(8196)
        ZipOutputStream(FileOutputStream(outputFile)).use { zipOutputStream ->
            srcFiles.forEach {
                val entry = ZipEntry(it.name)
                zipOutputStream.putNextEntry(entry)
                it.inputStream().use { input ->
                    while (true){
                        val len = input.read(buf)
                        if (len == -1){
                            break
                        }
                        zipOutputStream.write(buf, 0, len)
                    }
                    zipOutputStream.flush()
                }
            }
        }
    }

    /**
     * Cuts s so its length, counting GBK multi-byte characters as 2 and others as 1, stays within
     * length. For "ab中文" with length 4: a and b give t=2, 中 gives t=4 and i=3, so the result is
     * "ab中". With length 3, 中 would reach 4, so i stays 2 and the result is "ab".
     */
    fun bSubstring(s: String, length: Int): String {
        var s1 = s
        val b = s.toByteArray(Charset.forName("GBK"))
        //字节数不超过需要截取的长度时不需要截取
        if (b.size > length) {
            var t = 0
            var i = 0
            while (i < s.length && t < length) {
                val s1 = s.substring(i, i + 1)
                //如果是中文
                if (hasChinese(s1)) {
                    t = t + 2
                } else {
                    t = t + 1
                }

                // i advances only when the character still fits, which excludes a two-byte
                // character that would overshoot the limit.
                if (t <= length) i++
            }
            s1 = s.substring(0, i)
        }
        return s1
    }

    /**
     * 判断是否是中文,通过byte数组长度和字符串长度是否相等
     * (GBK编码下，中文字符占用两个字节)
     */
    private fun hasChinese(str: String): Boolean {
        val b = str.toByteArray(Charset.forName("GBK"))
        return b.size > str.length
    }

    /**
     * Widths share the units of the content width passed in.
     */
    data class GridViewItemAttributes(val itemWidth: Int, val itemPadding: Int, val spanCount: Int)

    /**
     * Fits as many columns of exceptItemWidth plus padding on both sides as possible, at least
     * one, then spreads the leftover width over the items. For width 1000, expected 200 and
     * padding 10: 220 per column gives 4 spans, and (1000-880)/4+200 gives 230. With minSpanCount
     * 5, the result is (1000-100)/5, which is 180.
     */
    fun calcGridViewItemAttributes(gridViewContentWidth: Int, exceptItemWidth: Int, itemPadding: Int, minSpanCount: Int = 0): GridViewItemAttributes{
        var itemWidth = exceptItemWidth + itemPadding * 2
        val spanCount = (gridViewContentWidth / itemWidth).coerceAtLeast(1)
        if (spanCount < minSpanCount){
            return GridViewItemAttributes((gridViewContentWidth - itemPadding * minSpanCount * 2) / minSpanCount, itemPadding, minSpanCount)
        }
        val newItemWidth = (gridViewContentWidth - itemWidth * spanCount) / spanCount + exceptItemWidth
        return GridViewItemAttributes(newItemWidth, itemPadding, spanCount)
    }

    /**
     * The gzip stream is closed before toByteArray because closing writes the gzip trailer;
     * reading earlier would return truncated data.
     */
    fun compressString(source: String): ByteArray {
        val baos = ByteArrayOutputStream()
        val dos = GZIPOutputStream(baos)
        dos.write(source.toByteArray(DEFAULT_CHARSET))
        dos.close()
        return baos.toByteArray()
    }

    /**
     * Reads until EOF and decodes with DEFAULT_CHARSET, which undoes compressString. Input that is
     * not gzip throws.
     */
    fun uncompressString(source: ByteArray): String {
        val decompressBais = ByteArrayInputStream(source)
        val input = GZIPInputStream(decompressBais)
        val outputStream = ByteArrayOutputStream()
        val buff = ByteArray(1024)
        while (true) {
            val size = input.read(buff)
            if (size == -1) {
                break
            }
            outputStream.write(buff, 0, size)
        }
        input.close()
        decompressBais.close()
        return String(outputStream.toByteArray(), DEFAULT_CHARSET)
    }

    /**
     * Returns true if the block completes and false if it throws any Throwable, which is discarded
     * without logging.
     */
    fun tryCatchInvoke(runnable: () -> Unit): Boolean{
        return try {
            runnable.invoke()
            true
        }catch (e: Throwable){
            false
        }
    }

    /**
     * The row has one span per pixel of screen width minus 30dp. Each item's span is its text
     * width at 14dp times multiplySize plus 32dp, capped at a full row. Items that no longer fit
     * wrap to the next line, giving a flowing tag layout.
     */
    fun calcSpanSize(context: Context, stringArr: ArrayList<String>, multiplySize: Float): GridLayoutManager{
        val paint = Paint()
        paint.textSize = dp2px(14).toFloat()
        val padding = dp2px(32)

        val totalSpanCount = (screenWidth - dp2px(30))
        val spanAttr = GridLayoutManager(context, totalSpanCount)
        spanAttr.spanSizeLookup = object : SpanSizeLookup(){
            override fun getSpanSize(position: Int): Int {
                // With no strings, a position falls back to a full row.
                if (stringArr.size == 0){
                    return totalSpanCount
                }
                val spanSize = ((paint.measureText(stringArr[position])) * multiplySize).toInt() + padding
                return if(spanSize > totalSpanCount){
                    totalSpanCount
                }else{
                    spanSize
                }
            }
        }

        return spanAttr
    }

    /**
     * Follows the same per-pixel scheme using tag names, a fixed multiplier of 1.5 and a row width
     * reduced by a further 8dp.
     */
    fun calcSpanSizeForTag(context: Context, stringArr: ArrayList<UserTagList.TagData>): GridLayoutManager{
        val paint = Paint()
        paint.textSize = dp2px(14).toFloat()
        val padding = dp2px(32)

        val totalSpanCount = (screenWidth - dp2px(8) - dp2px(30))
        val spanAttr = GridLayoutManager(context, totalSpanCount)
        spanAttr.spanSizeLookup = object : SpanSizeLookup(){
            override fun getSpanSize(position: Int): Int {
                if (stringArr.size == 0){
                    return totalSpanCount
                }
                val spanSize = ((paint.measureText(stringArr[position].name)) * 1.5).toInt() + padding
                return if(spanSize > totalSpanCount){
                    totalSpanCount
                }else{
                    spanSize
                }
            }
        }

        return spanAttr
    }
}
