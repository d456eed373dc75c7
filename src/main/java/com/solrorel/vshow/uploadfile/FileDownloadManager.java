/*
 * Runs AliOSS downloads on a shared pool of three worker threads: up to three run in parallel and
 * further requests queue. doDownlod submits one blocking getObjectSample call per request and
 * recreates the pool if stopAll has shut it down. stopAll raises AliOSS's stop flag for running
 * downloads and shuts the pool down.
 */
package com.solrorel.vshow.uploadfile;

import com.solrorel.vshow.VShowApplication;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileDownloadManager {
    private static FileDownloadManager instance;
    private static ExecutorService fixedThreadPool;
    private boolean bStop;

    public static FileDownloadManager getInstance() {
        if (instance == null) {
            instance = new FileDownloadManager();
        }
        return instance;
    }

    private FileDownloadManager() {
        fixedThreadPool = Executors.newFixedThreadPool(3);
    }

    public void doDownlod(String bucket, String object, String localFile, final DownloadListener downloadListener) {
        bStop = false;
        // The Thread serves only as a Runnable; a pool thread runs it.
        Thread task = new Thread(() -> AliOSS.getInstance(VShowApplication.Companion.getInstance().getApplicationContext()).getObjectSample(bucket, object, localFile,
                downloadListener));
        // 文件excute执行
        if (fixedThreadPool.isShutdown()) {
            fixedThreadPool = Executors.newFixedThreadPool(3);
        }
        fixedThreadPool.execute(task);
    }

    /**
     * The pool is created in the constructor; after shutdownNow, the next doDownlod call on this
     * instance creates a new pool.
     */
    public void stopAll() {
        bStop = true;
        AliOSS.getInstance(null).stopAll();
        if (fixedThreadPool != null && !fixedThreadPool.isShutdown() && !fixedThreadPool.isTerminated()) {
            // shutdownNow interrupts running workers and hands back queued tasks unrun, so their
            // listeners receive no callback.
            fixedThreadPool.shutdownNow();
        }
    }

    public interface DownloadListener{
        void onDownloadSuccess();
        void onDownloadProgress(int progress);
        void onDownloadFailed();
    }
}
