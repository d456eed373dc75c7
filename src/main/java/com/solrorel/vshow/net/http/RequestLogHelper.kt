/*
 * Records each HTTP response or failure as a row in a local SQLite table and can export the recent
 * rows to a text file. Initialization checks whether the code runs in the main process and opens
 * the database only there. When it runs elsewhere, or opening fails, the database stays null and
 * every public method does nothing, so getLogFile returns null. Inserts, cleanup, timeout changes
 * and export all lock on this object, so the startup cleanup on an IO task cannot interleave with
 * writes. Every insert is followed by deleting rows older than saveLogTimeoutMs, which is 30
 * minutes by default, and export reads only rows inside that same window.
 */
package com.solrorel.vshow.net.http

import android.app.ActivityManager
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Process

import com.solrorel.vshow.VShowApplication
import com.solrorel.vshow.constants.FileDirs
import com.solrorel.vshow.util.AsyncTaskUtil
import com.solrorel.vshow.util.OtherUtil

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale

/**
 * 负责将已发送的请求的响应数据的日志记录到本机sqlite数据库
 *
 * 仅在主进程中进行记录
 */
object RequestLogHelper {

    /**
     * Used both to decode captured stack traces and to encode the exported text.
     */
    private val charset = Charset.forName("UTF-8")

    private const val LOG_TABLE_NAME = "request_log"

    /**
     * Null outside the main process or after a failed open; each method checks this before
     * touching the table.
     */
    private val logDatabase: SQLiteDatabase?

    private var saveLogTimeoutMs = 30 * 60 * 1000L
    /**
     * Nullable because creation is wrapped in tryCatchInvoke; when it is null, export writes the
     * raw millisecond value instead of a date.
     */
    private var format: SimpleDateFormat? = null

    private val isMainProcess: Boolean

    init {
        val packageName = VShowApplication.instance.packageName
        // Finds this process by matching its pid among the running processes; with no match the
        // name is empty, so isMainProcess becomes false.
        val processName = run {
            val systemService = VShowApplication.instance.getSystemService(Context.ACTIVITY_SERVICE)
            val runningAppProcesses =
                (systemService as ActivityManager).runningAppProcesses
            val appProcess = runningAppProcesses
                .firstOrNull { it.pid == Process.myPid() }
            appProcess?.processName ?: ""

        }
        // Only the main process has a name equal to the package name.
        isMainProcess = packageName == processName

        OtherUtil.tryCatchInvoke {
            format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        }

        // Any exception while opening disables logging instead of failing initialization.
        logDatabase = try {
            if (isMainProcess) {
                object : SQLiteOpenHelper(
                    VShowApplication.instance,
                    "request_log.db3",
                    null,
                    1
                ) {
                    override fun onCreate(db: SQLiteDatabase) {
                        // recordTime has integer affinity, so the text cutoff bound in cleanup and
                        // export is compared numerically under SQLite's comparison rules.
                        db.execSQL("CREATE TABLE $LOG_TABLE_NAME(_id integer primary key, requestUrl, requestTime, timeConsume, responseType, response, recordTime integer)")
                    }

                    override fun onUpgrade(
                        db: SQLiteDatabase,
                        oldVersion: Int,
                        newVersion: Int
                    ) {

                    }

                }.writableDatabase
            } else {
                null
            }
        } catch (e: Throwable) {
            null
        }

        // The first cleanup runs off the calling thread but holds the same lock as the writers.
        logDatabase?.also {
            AsyncTaskUtil.executeIOIntensiveTask {
                synchronized(this@RequestLogHelper) {
                    cleanExpiredLogs()
                }
            }
        }
    }

    /**
     * responseType 0 marks a success. Spaces, LF and CR are stripped from the body, including
     * spaces inside values, to keep the stored text compact.
     */
    fun onResponse(
        requestTimeMs: Long,
        requestUrl: String, timeConsumeMs: Long,
        response: String
    ) {
        logDatabase?.also { database ->
            synchronized(this@RequestLogHelper) {
                val values = ContentValues().apply {
                    put("requestUrl", requestUrl)
                    put("timeConsume", timeConsumeMs)
                    put("responseType", 0)
                    put(
                        "response",
                        response.replace(" ", "")
                            .replace("\n", "").replace("\r", "")
                    )
                    put("requestTime", requestTimeMs)
                    put("recordTime", System.currentTimeMillis())
                }
                // Insert failures are swallowed, and the cleanup below still runs.
                OtherUtil.tryCatchInvoke {
                    database.insert(LOG_TABLE_NAME, null, values)
                }
                cleanExpiredLogs()
            }
        }
    }

    /**
     * Captures the full stack trace by printing it into an in-memory buffer, then stores it as
     * UTF-8 text with responseType 1.
     */
    fun onError(
        requestTimeMs: Long,
        requestUrl: String, timeConsumeMs: Long,
        error: Throwable
    ) {
        logDatabase?.also { database ->
            synchronized(this@RequestLogHelper) {
                val outputStream = ByteArrayOutputStream()
                outputStream.use {
                    val printStream = PrintStream(outputStream)
                    error.printStackTrace(printStream)
                    val errorMessage = String(outputStream.toByteArray(), charset)
                    val values = ContentValues().apply {
                        put("requestUrl", requestUrl)
                        put("timeConsume", timeConsumeMs)
                        put("responseType", 1)
                        put("response", errorMessage)
                        put("requestTime", requestTimeMs)
                        put("recordTime", System.currentTimeMillis())
                    }
                    OtherUtil.tryCatchInvoke {
                        database.insert(LOG_TABLE_NAME, null, values)
                    }
                    cleanExpiredLogs()
                }
            }
        }
    }

    /**
     * Deletes rows recorded before now minus the timeout. For example, at now = 10,000,000 with
     * the default 1,800,000, rows before 8,200,000 go. Callers already hold the lock and have
     * checked that the database is non-null.
     */
    private fun cleanExpiredLogs() = OtherUtil.tryCatchInvoke {
        logDatabase!!
            .delete(
                LOG_TABLE_NAME, "recordTime < ?",
                arrayOf("${System.currentTimeMillis() - saveLogTimeoutMs}")
            )
    }

    /**
     * A shorter timeout deletes the now-too-old rows at once. A longer one cannot bring back rows
     * already deleted.
     */
    fun setSaveLogTimeoutMs(saveLogTimeoutMs: Long) = synchronized(this@RequestLogHelper) {
        this@RequestLogHelper.saveLogTimeoutMs = saveLogTimeoutMs
        logDatabase?.let { cleanExpiredLogs() }
    }

    /**
     * Writes the rows inside the retention window, oldest first, to a new cache file named with
     * the current time. Returns null when there is no database or the query yields no cursor.
     */
    fun getLogFile(): File? {
        logDatabase?.also { database ->
            synchronized(this@RequestLogHelper) {
                database.rawQuery(
                    "SELECT * FROM $LOG_TABLE_NAME " +
                            "where recordTime >= ? " +
                            "ORDER BY recordTime asc",
                    arrayOf("${System.currentTimeMillis() - saveLogTimeoutMs}")
                )?.use { cursor ->
                    val file = File(
                        FileDirs.safeCacheDir,
                        "request-log_${System.currentTimeMillis()}.txt"
                    )
                    BufferedOutputStream(FileOutputStream(file)).use { outputStream ->
                        val builder = StringBuilder()
                        // Filled from the cursor's column names on the first row and reused for
                        // the rows after it.
                        val columnIndex = HashMap<String, Int>()

                        while (cursor.moveToNext()) {
                            if (columnIndex.isNullOrEmpty()) {
                                cursor.columnNames.forEach {
                                    columnIndex[it] = cursor.getColumnIndex(it)
                                }
                            }
                            // The builder is reset for each row, and each record ends with blank
                            // lines so entries stay apart.
                            with(builder) {
                                setLength(0)
                                append("requestTime:    ")
                                append(
                                    format?.format(cursor.getLong(columnIndex["requestTime"]!!))
                                        ?: cursor.getLong(columnIndex["requestTime"]!!).toString()
                                )
                                append("\n")
                                append("requestUrl :    ")
                                append(cursor.getString(columnIndex["requestUrl"]!!))
                                append("\n")
                                append("timeConsume:    ")
                                append(cursor.getLong(columnIndex["timeConsume"]!!))
                                append("ms")
                                append("\n")
                                // Rows stored by onResponse are labeled as responses; any other
                                // type is labeled as an error.
                                append(
                                    if (cursor.getInt(columnIndex["responseType"]!!) == 0)
                                        "response   :    "
                                    else "error      :    "
                                )
                                append(cursor.getString(columnIndex["response"]!!))
                                append("\n")
                                append("\n")
                                append("\n")
                                append("\n")
                            }
                            outputStream.write(builder.toString().toByteArray(charset = charset))
                        }
                        outputStream.flush()
                    }
                    // The file is returned even when no rows matched, in which case it is empty.
                    return file
                }
            }
        }
        return null
    }
}
