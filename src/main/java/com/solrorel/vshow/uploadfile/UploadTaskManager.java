package com.solrorel.vshow.uploadfile;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Singleton running upload tasks on three pool threads, so at most three uploads run at once and
 * the rest queue. Each task reports to the callback it was added with, on its own thread.
 */
public class UploadTaskManager {
    private static UploadTaskManager instance;
    private final ExecutorService pool = Executors.newFixedThreadPool(3);

    public static synchronized UploadTaskManager getInstance() {
        if (instance == null) {
            instance = new UploadTaskManager();
        }
        return instance;
    }

    private UploadTaskManager() {
    }

    public void addTask(UploadTask2 task, IUploadCallback callback) {
        task.executeOnExecutor(pool, callback);
    }
}
