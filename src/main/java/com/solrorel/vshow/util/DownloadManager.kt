/*
 * Downloads files over HTTP on a four-thread pool, merging concurrent requests for the same url
 * into one transfer that fans progress out to every registered callback. The public download calls
 * register a Task under the url in downloadTasks and schedule the worker only for the first Task
 * of that url. The worker streams into a shared temp file, retrying and resuming with Range
 * requests, then copies the result to each Task's save file. All access to downloadTasks, and
 * every callback invocation, happens while holding the DownloadManager monitor, so callbacks must
 * not block.
 */
package com.solrorel.vshow.util

import android.os.Process
import com.solrorel.vshow.constants.FileDirs
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

object DownloadManager {

    private val downloadThreadPool = Executors.newFixedThreadPool(4)
    /**
     * Incremented by newTaskId outside the monitor; ids start at 1.
     */
    private var currentMaxTaskId = 0

    /**
     * Keyed by url; each set holds the Tasks waiting on that url's single transfer, and an empty
     * or missing set tells the worker to stop.
     */
    private val downloadTasks = HashMap<String, HashSet<Task>>()
    private val tempFileDir = File(FileDirs.cacheDir, "dm")

    /**
     * Deletes leftover "__temp_" files from an earlier process, since temp files are only removed
     * at the end of a worker run.
     */
    init {
        if (tempFileDir.exists()) {
            if (!tempFileDir.isDirectory) {
                tempFileDir.delete()
            } else {
                tempFileDir.listFiles()
                    ?.filter {
                        it.name.startsWith("__temp_")
                    }
                    ?.forEach {
                        it.delete()
                    }
            }
        }
    }

    fun download(url: String, saveDirPath: String, callback: (DownloadStatus, downloadByte: Int, totalByte: Int, file: File?) -> Unit): Int {
        return download(url, File(saveDirPath), callback)
    }

    /**
     * Returns the new task id even when the url is already downloading; if the same save path is
     * already registered, no Task is added and the returned id matches nothing.
     */
    fun download(url: String, saveDir: File, callback: (DownloadStatus, downloadByte: Int, totalByte: Int, file: File?) -> Unit): Int {
        val saveFile = File(saveDir, url.generateFileName())
        val taskId = newTaskId()
        synchronized(this) {
            if (downloadTasks.containsKey(url)) {
                // Runs on the caller's thread, because the existing worker has already sent its
                // own STARTED round.
                callback.invoke(DownloadStatus.STARTED, 0, 0, null)
                if (downloadTasks[url]!!.map { it.saveFile.absolutePath }.contains(saveFile.absolutePath)) {
                    Unit
                } else {
                    downloadTasks[url]!!.add(Task(taskId, saveFile, callback))
                }
                return@download taskId
            } else {
                downloadTasks[url] = HashSet()
                downloadTasks[url]!!.add(Task(taskId, saveFile, callback))
            }
        }
        // Scheduled outside the lock; the worker sends STARTED to whatever Tasks are registered
        // when it actually starts.
        download(url)
        return taskId
    }

    /**
     * Removing the last Task for a url leaves an empty set, which the worker notices after its
     * next chunk and treats as a cancellation.
     */
    fun cancel(id: Int) {
        synchronized(this) {
            downloadTasks.values.forEach {
                it.removeAll { it.id == id }
            }
        }
    }

    private fun download(url: String) {
        downloadThreadPool.execute {
            Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_BACKGROUND)
            Thread.currentThread().name = "VShowDownloadManager-${Thread.currentThread().id}"
            synchronized(this) {
                // If every Task was cancelled before the worker ran, the null check returns early,
                // leaving the map entry in place.
                downloadTasks[url]?.forEach {
                    it.callback.invoke(DownloadStatus.STARTED, 0, 0, null)
                } ?: return@execute
            }
            val tempFile = File(tempFileDir, url.generateTempFileName())
            if (!tempFile.parentFile!!.createDirs()) {
                synchronized(this) {
                    downloadTasks.remove(url)?.forEach {
                        it.callback.invoke(DownloadStatus.FAILED, 0, 0, null)
                    }
                }
                return@execute
            }
            var downloadByte = 0
            var totalByte = 0
            var retryCount = 0
            var cancelTask = false
            // Success is signalled by setting retryCount to 100, which also ends the loop;
            // otherwise at most 10 attempts are made.
            while (retryCount < 10) {
                try {
                    val connection = URL(url).openConnection() as HttpURLConnection
                    connection.requestMethod = "GET"
                    connection.connectTimeout = 5000
                    connection.readTimeout = 5000
                    // Resume only works across retries in the same run, since the temp file is
                    // deleted at the end of every run; for example, 1000 bytes on disk sends
                    // "bytes=1000-".
                    if (tempFile.exists()) {
                        downloadByte = tempFile.length().toInt()
                        connection.setRequestProperty("Range", "bytes=${downloadByte}-")
                    }
                    // A 206 with contentLength 500 after 1000 saved bytes gives totalByte 1500;
                    // any other status counts as a failed attempt and retries.
                    totalByte = when (connection.responseCode) {
                        HttpURLConnection.HTTP_OK -> {
                            downloadByte = 0
                            connection.contentLength
                        }
                        HttpURLConnection.HTTP_PARTIAL -> {
                            downloadByte + connection.contentLength
                        }
                        else -> {
                            retryCount++
                            continue
                        }
                    }
                    val inStream = connection.inputStream
                    // a full (200) response starts the temp file over, a partial one resumes it
                    val outStream = FileOutputStream(tempFile, downloadByte > 0)
                    val buff = ByteArray(81960)
                    while (true) {
                        val readSize = inStream.read(buff)
                        if (readSize == -1) {
                            break
                        }
                        outStream.write(buff, 0, readSize)
                        downloadByte += readSize
                        synchronized(this) {
                            downloadTasks[url].let { tasks ->
                                // no task is waiting for this url any more: treat as cancelled
                                if (tasks.isNullOrEmpty()) {
                                    outStream.close()
                                    inStream.close()
                                    connection.disconnect()
                                    // Cancel sets 100 then throws, and the catch bumps it to 101,
                                    // so the loop ends and the result is first FAILED and then
                                    // overridden to CANCELLED.
                                    retryCount = 100
                                    cancelTask = true
                                    return@let
                                } else {
                                    tasks.forEach {
                                        it.callback.invoke(DownloadStatus.DOWNLOADING, downloadByte, totalByte, null)
                                    }
                                }
                            }
                        }
                        if (cancelTask) {
                            throw RuntimeException("cancel")
                        }
                    }
                    outStream.flush()
                    outStream.close()
                    inStream.close()
                    connection.disconnect()
                    retryCount = 100
                } catch (ex: Throwable) {
                    retryCount++
                }
            }
            var result = if (retryCount == 100) {
                DownloadStatus.SUCCESS
            } else {
                DownloadStatus.FAILED
            }
            if (cancelTask) {
                result = DownloadStatus.CANCELLED
            }
            // Removing the entry here means a later download of the same url starts a fresh worker
            // rather than joining this one.
            synchronized(this@DownloadManager) {
                downloadTasks.remove(url)?.forEach {
                    if (result == DownloadStatus.SUCCESS) {
                        // Each Task gets its own copy of the shared temp file, so one failing copy
                        // reports FAILED only to that Task.
                        if (it.saveFile.exists()) {
                            it.saveFile.delete()
                        }
                        if (!it.saveFile.parentFile!!.createDirs()) {
                            it.callback.invoke(DownloadStatus.FAILED, downloadByte, totalByte, null)
                            return@forEach
                        }
                        try {
                            tempFile.copyTo(it.saveFile, overwrite = true)
                            it.callback.invoke(result, downloadByte, totalByte, it.saveFile)
                        } catch (ex: Throwable) {
                            it.callback.invoke(DownloadStatus.FAILED, downloadByte, totalByte, null)
                            return@forEach
                        }
                    } else {
                        it.callback.invoke(result, downloadByte, totalByte, null)
                    }
                }
            }
            // Deleted whatever the outcome, so a failed download does not resume on a later call.
            tempFile.delete()
        }
    }

    private fun newTaskId(): Int {
        return ++currentMaxTaskId
    }

    private fun String.generateFileName(): String {
        val namePos = lastIndexOf("/")
        return if (namePos < 0) {
            hashCode().toString()
        } else {
            substring(namePos + 1)
        }
    }

    internal fun String.generateTempFileName(): String {
        // The url's hash keeps apart two urls that end in the same file name.
        return "__temp_${hashCode()}_${generateFileName()}"
    }

    /**
     * Returns true only if the path ends up as an existing directory; a plain file in the way is
     * deleted first.
     */
    internal fun File.createDirs(): Boolean {
        if (exists()) {
            if (isDirectory) {
                return true
            } else {
                delete()
            }
        }
        if (!mkdirs() && !exists()) {
            try {
                // Falls back to the shell's "mkdir -p" when File.mkdirs fails; any error from
                // starting the process is ignored.
                Runtime.getRuntime().exec(arrayOf("mkdir", "-p", absolutePath))
            } catch (ex: Throwable) {
            }
        }
        if (!mkdirs() && !exists()) {
            // create the missing ancestors one by one, outermost first
            val needCreateDirs = mutableListOf<File>()
            // Collects only missing ancestors, outermost first, so for "/a/b/c" with "/a" present
            // the list is ["/a/b"]; the directory itself is not added.
            var parentDir = parentFile
            while (parentDir != null) {
                if (parentDir.exists()) {
                    break
                } else {
                    needCreateDirs.add(0, parentDir)
                    parentDir = parentDir.parentFile
                }
            }
            needCreateDirs.forEach {
                if (!it.mkdirs()) {
                    it.mkdir()
                }
            }
        }
        return exists() && isDirectory
    }

    enum class DownloadStatus {
        STARTED,
        DOWNLOADING,
        SUCCESS,
        FAILED,
        CANCELLED
    }

    /**
     * Being a data class, two Tasks are equal only if id, save file and callback all match, which
     * is how duplicates are kept out of the HashSet.
     */
    internal data class Task(val id: Int, val saveFile: File, val callback: (DownloadStatus, downloadByte: Int, totalByte: Int, file: File?) -> Unit)
}
