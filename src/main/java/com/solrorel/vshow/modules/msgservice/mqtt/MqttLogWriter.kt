/*
 * Appends timestamped MQTT diagnostic lines to one text file per calendar day, kept in the parent
 * of the app's external cache directory. Every file operation is queued on a single-thread
 * executor, so writes and cleanup run one at a time, in submission order, off the caller's thread.
 * Construction logs a start marker. The first write of a day makes getLogFile create that day's
 * file with a header of device and app version details. clearLog deletes day files that fall
 * outside the recent window.
 */
package com.solrorel.vshow.modules.msgservice.mqtt

import android.content.Context
import android.os.Build

import com.solrorel.vshow.util.Log

import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * mqtt日志记录器
 */
class MqttLogWriter(private val context: Context) {

    /**
     * 写入文本线程池
     */
    private val writeLogThreadPool: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * log文件所在目录
     */
    private val logFileDir: File

    init {
        // externalCacheDir is null when external storage is unavailable, in which case the !!
        // makes construction throw.
        logFileDir = File(context.externalCacheDir!!.parent!!)
        // Only queued here, so it runs after logFileDir has been assigned.
        writeLog("----启动了APP----", null)
    }

    /**
     * 清除旧的日志
     */
    fun clearLog() {
        writeLogThreadPool.execute {
            // listFiles returns null for a missing or unreadable directory, which turns the
            // cleanup into a no-op. The prefix filter limits it to files made by getLogFile.
            logFileDir.listFiles()
                ?.filter { it.isFile && it.name.startsWith("mqtt-connector-log") }
                ?.forEach {
                    // The calendar is created per file because it is then reused to hold that
                    // file's modification date.
                    val calendar = Calendar.getInstance(Locale.getDefault())
                    val currentYear = calendar.get(Calendar.YEAR)
                    val currentMonth = calendar.get(Calendar.MONTH)
                    val currentDay = calendar.get(Calendar.DAY_OF_MONTH)
                    calendar.time = Date(it.lastModified())
                    val year = calendar.get(Calendar.YEAR)
                    val month = calendar.get(Calendar.MONTH)
                    val day = calendar.get(Calendar.DAY_OF_MONTH)
                    // A file is kept only if it has the same year and month and a day difference
                    // of at most 3. For example, with today the 10th, a file from the 7th
                    // (difference 3) is kept and one from the 6th is deleted. A file from the 30th
                    // of last month is deleted even when today is the 2nd.
                    if (year == currentYear && month == currentMonth && currentDay - day <= 3) return@forEach
                    it.delete()
                }
        }
    }

    /**
     * 写入日志文件
     */
    fun writeLog(log: String, e: Throwable?) {
        // The message and throwable are captured and written later on the executor thread.
        writeLogThreadPool.execute {
            try {
                // May create today's file and write its header first.
                val logFile = getLogFile()
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val logTime = sdf.format(Date(System.currentTimeMillis()))
                val logText = "$logTime -> $log"
                Log.d("MqttConnectorLog", logText)
                // Opened in append mode, so each call adds one line to the day's file.
                val writer = FileWriter(logFile, true)
                writer.use {
                    writer.write("$logText\n")
                    // The stack trace goes both to logcat and into the file through a PrintWriter
                    // wrapping the same writer. Closing it closes the writer, and use then closes
                    // it again, which Closeable permits.
                    if (e != null) {
                        Log.printStackTrace(e)
                        val printWriter = PrintWriter(writer)
                        e.printStackTrace(printWriter)
                        printWriter.flush()
                        printWriter.close()
                    } else {
                        writer.flush()
                        writer.close()
                    }
                }
            } catch (e: Exception) {
                // Ignore all error
            }
        }

    }

    /**
     * Builds the file name from today's date as mqtt-connector-log_yyyy-MM-dd.txt, matching the
     * prefix clearLog filters on. Any exception here reaches writeLog's catch.
     */
    private fun getLogFile(): File {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val fileName = "mqtt-connector-log_${sdf.format(Date(System.currentTimeMillis()))}.txt"
        val logFile = File(logFileDir, fileName)
        // The header is written only when the file is created, so it appears once at the top of
        // each day's file.
        if (!logFile.exists()) {
            val writer = FileWriter(logFile)
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val stringBuilder = StringBuilder()
            stringBuilder.append("BRAND:")
            stringBuilder.append(Build.BRAND)
            stringBuilder.append(", ")
            stringBuilder.append("MODEL:")
            stringBuilder.append(Build.MODEL)
            stringBuilder.append(", ")
            stringBuilder.append("DEVICE:")
            stringBuilder.append(Build.DEVICE)
            stringBuilder.append(", ")
            stringBuilder.append("OS_VERSION_CODE:")
            stringBuilder.append(Build.VERSION.SDK_INT)
            stringBuilder.append(", ")
            stringBuilder.append("OS_VERSION_NAME:")
            stringBuilder.append(Build.VERSION.RELEASE)
            stringBuilder.append(", ")
            stringBuilder.append("APP_VERSION_CODE:")
            stringBuilder.append(packageInfo.versionCode)
            stringBuilder.append(", ")
            stringBuilder.append("APP_VERSION_NAME:")
            stringBuilder.append(packageInfo.versionName)
            // A blank line separates the header from the log entries.
            stringBuilder.append("\n\n")
            writer.write(stringBuilder.toString())
            writer.flush()
            writer.close()
        }
        return logFile
    }

}
