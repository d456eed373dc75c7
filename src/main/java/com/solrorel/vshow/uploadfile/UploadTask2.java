/*
 * Uploads one or more local files to OSS inside a background AsyncTask and reports the batch
 * through an IUploadCallback. The constructors turn each path into an UploadFile holding the local
 * path and a content-derived remote name. doInBackground runs checkFile on each file; checkFile
 * asks the server whether that name is already stored and, if it is not, starts an asynchronous
 * upload, converting images first. Every outcome increments the synchronized uploadCount, and
 * doInBackground polls until the count equals the number of files before calling back.
 */
package com.solrorel.vshow.uploadfile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.luck.picture.lib.entity.LocalMedia;
import com.solrorel.vshow.VShowApplication;
import com.solrorel.vshow.modules.persistence.PreferencesManager;
import com.solrorel.vshow.net.http.BaseResponseEntity;
import com.solrorel.vshow.net.http.Requester;
import com.solrorel.vshow.util.FileUtil;
import com.solrorel.vshow.util.OtherUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class UploadTask2 extends AsyncTask<IUploadCallback, Integer, String> {
    private static final String DEFAULT_PREFIX = "user";

    private IUploadProgressCallback progressCallback;
    /**
     * Counts files finished in any way. It is incremented under the instance lock and polled by
     * doInBackground, hence volatile.
     */
    private volatile int uploadCount;

    private ArrayList<UploadFile> fileItems = new ArrayList<>();
    /**
     * Filled from SDK callback threads; each entry holds the server-side name together with the
     * original local path.
     */
    private ArrayList<UploadFile> uploadSuccessFiles = new ArrayList<>();

    public UploadTask2(String filePath) {
        this(filePath, null);
    }
    public UploadTask2(String filePath, IUploadProgressCallback progressCallback) {
        this(filePath, "", progressCallback);
    }

    public UploadTask2(String filePath, String prefix, IUploadProgressCallback progressCallback) {
        uploadCount = 0;
        this.progressCallback = progressCallback;
        fileItems.clear();
        UploadFile uploadFile = new UploadFile();
        uploadFile.setFile_path(filePath);
        uploadFile.setFile_name(getFileName(filePath, prefix));
        fileItems.add(uploadFile);
    }

    public UploadTask2(ArrayList<LocalMedia> paths) {
        this(paths, null);
    }

    /**
     * For each item, uses the cropped path if it is non-empty, else the real path if it is
     * non-empty, else the raw path, so an edited image is uploaded in place of its source.
     */
    public UploadTask2(ArrayList<LocalMedia> paths, IUploadProgressCallback progressCallback) {
        uploadCount = 0;
        this.progressCallback = progressCallback;
        fileItems.clear();
        for (int i = 0; i < paths.size(); i++) {
            String realPath;
            if (paths.get(i).getCutPath() != null && !paths.get(i).getCutPath().isEmpty()) {
                realPath = paths.get(i).getCutPath();
            } else if (paths.get(i).getRealPath() != null && !paths.get(i).getRealPath().isEmpty()) {
                realPath = paths.get(i).getRealPath();
            } else {
                realPath = paths.get(i).getPath();
            }
            UploadFile uploadFile = new UploadFile();
            uploadFile.setFile_path(realPath);
            uploadFile.setFile_name(getFileName(realPath, ""));
            fileItems.add(uploadFile);
        }
    }

    public UploadTask2(ArrayList<String> paths, String prefix, IUploadProgressCallback progressCallback) {
        uploadCount = 0;
        this.progressCallback = progressCallback;
        fileItems.clear();
        for (String path : paths) {
            UploadFile uploadFile = new UploadFile();
            uploadFile.setFile_path(path);
            uploadFile.setFile_name(getFileName(path, prefix));
            fileItems.add(uploadFile);
        }
    }

    @Override
    protected String doInBackground(IUploadCallback... params) {
        // An empty batch fails at once with zero codes; in every branch the callback is optional.
        if (fileItems == null || fileItems.isEmpty()) {
            if (params.length > 0 && params[0] != null) {
                params[0].onFailure(0, 0, 0);
            }
        } else {
            uploadCount = 0;
            uploadSuccessFiles.clear();
            // checkFile runs serially here and blocks on the server check, but the uploads it
            // starts finish on SDK threads.
            for (UploadFile uploadFile : fileItems) {
                checkFile(uploadFile);
            }
            // Polls every 50 ms until every file has been counted by onUploadSuccess,
            // onLocalFileMissed or onUploadFailed; an interrupt is only logged and the wait goes
            // on.
            while (uploadCount != fileItems.size()) {
                try {
                    Thread.currentThread().sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The callback runs on this background thread, not the main thread.
            if (params.length > 0 && params[0] != null) {
                if (uploadSuccessFiles == null || uploadSuccessFiles.isEmpty()) {
                    params[0].onFailure(0, 0, 0);
                } else {
                    // Puts the successes back into fileItems order by matching local paths,
                    // because uploads finish in any order. Repeated paths multiply matches: the
                    // same path given twice, with both uploads succeeding, yields four entries.
                    ArrayList<UploadFile> successFiles = new ArrayList<>();
                    for (UploadFile localFile : fileItems) {
                        for (UploadFile item : uploadSuccessFiles) {
                            if (TextUtils.equals(item.getFile_path(), localFile.getFile_path())) {
                                successFiles.add(item);
                            }
                        }
                    }
                    if (successFiles.isEmpty()) {
                        params[0].onFailure(0, 0, 0);
                    } else {
                        params[0].onSuccess(0,successFiles);
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
    }

    @Override
    protected void onPreExecute() {
    }

    /**
     * Sends the generated name to file/check (tag ossCheck) as a blocking request. A reply with
     * exist 0 starts an upload to the returned bucket under the returned name. Any other exist
     * value counts as a success without uploading, keeping the returned name. A reply without
     * exist, an unparsable reply or any exception counts as a failure. A missing local file is
     * counted without contacting the server.
     */
    private void checkFile(final UploadFile uploadFile) {
        try {
            final String file_name = uploadFile.getFile_name();
            final String file_path = uploadFile.getFile_path();

            File tempFile = new File(file_path);
            if (!tempFile.exists()) {
                onLocalFileMissed();
                return;
            }

            BaseResponseEntity responseEntity = Requester.INSTANCE.post("file/check", "ossCheck")
                    .addParam("path", file_name).sync();
            JSONObject jsonObject = new JSONObject(responseEntity.getValue());
            if (jsonObject.has("exist")) {
                int exist = jsonObject.optInt("exist");
                String oss_path = jsonObject.optString("name");
                if (exist == 0) {
                    String bucket = jsonObject.optString("bucket");
                    syncPutObjectFromLocalFile(bucket, oss_path, file_path);
                } else {
                    UploadFile oldfile = new UploadFile();
                    oldfile.setFile_name(oss_path);
                    oldfile.setFile_path(file_path);
                    onUploadSuccess(oldfile);
                }
            } else {
                onUploadFailed();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            onUploadFailed();
        }

    }

    /**
     * Files whose path does not end in .amr, .mp4 or .zip (checked case-sensitively) are decoded,
     * rotated and recompressed at quality 90 into a temp copy, which is then uploaded in place of
     * the original. Both completion callbacks delete the copy and count the file. An exception
     * before the upload starts counts as a failure.
     */
    private void syncPutObjectFromLocalFile(String bucket, final String uploadName, final String cachePath) {
        try {
            // Named after uploadName's file name plus _temp.jpg. A leftover copy is removed first,
            // so that a stale copy is not uploaded in place of a non-image file by the exists
            // check below.
            File tempFile = new File(VShowApplication.Companion.getInstance().getExternalCacheDir(),
                    FileUtil.INSTANCE.getFileNameFromPath(uploadName) + "_temp.jpg");
            String compressPath = tempFile.getAbsolutePath();
            if (tempFile.exists()) {
                tempFile.delete();
            }

            if (!cachePath.endsWith(".amr") && !cachePath.endsWith(".mp4") && !cachePath.endsWith(".zip")) {
                int angle = 0;
                int orientation = FileUtil.INSTANCE.getImageOrientation(cachePath);
                // Maps the EXIF orientation to the angle given to rotateBitmap: ROTATE_90 gives
                // 90. Any other value leaves 0, and no rotation is done.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        angle = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        angle = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        angle = 270;
                        break;
                }
                Bitmap b = BitmapFactory.decodeFile(cachePath);
                if (angle != 0) {
                    b = FileUtil.INSTANCE.rotateBitmap(angle, b);
                }
                b = FileUtil.INSTANCE.compressByQuality(b, 90);
                FileUtil.INSTANCE.saveBitmap(b, compressPath);
            }

            // 上传文件
            AliOSS.getInstance(VShowApplication.Companion.getInstance().getApplicationContext()).asyncPutObjectFromLocalFile(bucket,
                    uploadName, new File(compressPath).exists() ? compressPath : cachePath,
                    (request, currentSize, totalSize) -> {
                        // For images, the path reported here is the temp copy's path, not the
                        // caller's original path.
                        if (progressCallback != null) {
                            String uploadFilePath = "";
                            if (request instanceof PutObjectRequest) {
                                uploadFilePath = ((PutObjectRequest) request).getUploadFilePath();
                            }
                            progressCallback.onProgress(uploadFilePath, currentSize, totalSize);
                        }
                    }, new OSSCompletedCallback() {
                        @Override
                        public void onSuccess(OSSRequest request, OSSResult result) {
                            UploadFile oldfile = new UploadFile();
                            oldfile.setFile_name(uploadName);
                            // Stores the original path, not the temp copy's, so that
                            // doInBackground can match it against fileItems.
                            oldfile.setFile_path(cachePath);
                            onUploadSuccess(oldfile);
                            if (tempFile.exists()) {
                                tempFile.delete();
                            }
                        }

                        @Override
                        public void onFailure(OSSRequest request, ClientException clientException, ServiceException serviceException) {
                            // 请求异常
                            if (clientException != null) {
                                // 本地异常如网络异常等
                                clientException.printStackTrace();
                            }
                            if (serviceException != null) {
                                // 服务异常
                                serviceException.printStackTrace();
                            }
                            onUploadFailed();
                            if (tempFile.exists()) {
                                tempFile.delete();
                            }
                        }
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
            onUploadFailed();
        }
    }

    /**
     * All three counters share the instance lock, so increments from the SDK callback threads and
     * the checkFile thread are not lost. Only this one records a result.
     */
    private synchronized void onUploadSuccess(UploadFile uploadFile) {
        uploadSuccessFiles.add(uploadFile);
        uploadCount++;
    }

    private synchronized void onLocalFileMissed() {
        uploadCount++;
    }

    private synchronized void onUploadFailed() {
        uploadCount++;
    }

    /**
     * Builds user/<uid>[/prefix]/<ext>_<length>_<md5_file_100KB result>.<ext>, or an unknown_ name
     * with no suffix when there is no extension. With uid 42, prefix avatar and a 2048-byte
     * photo.jpg whose extension comes back as jpg, the name is
     * user/42/avatar/jpg_2048_<md5_file_100KB result>.jpg.
     */
    private static String getFileName(String origin, String prefix) {
        File file = new File(origin);
        String extensionName = FileUtil.INSTANCE.getExtensionName(file.getName());
        String PATH_PREFIX = prefix.isEmpty() ? "" : File.separator + prefix;
        String fileName;
        if (extensionName.isEmpty()) {
            fileName = getTempFolder() + PATH_PREFIX + File.separator + "unknown_" + file.length() +
                    "_" + OtherUtil.INSTANCE.md5_file_100KB(file);
        } else {
            fileName = getTempFolder() + PATH_PREFIX + File.separator + extensionName + "_" + file.length() +
                    "_" + OtherUtil.INSTANCE.md5_file_100KB(file) + "." + extensionName;
        }
        return fileName;
    }

    private static String getTempFolder() {
        // Reads the uid on every call, so the names use the user who is logged in when the task is
        // constructed.
        return DEFAULT_PREFIX + File.separator + PreferencesManager.INSTANCE.getUid();
    }
}
