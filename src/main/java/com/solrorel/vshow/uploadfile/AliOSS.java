/*
 * Wraps one shared OSS client for uploading and downloading bucket objects. The client is built
 * once, when getInstance first creates the singleton, with a credential provider that gets each
 * signature from the app server through getSign, so every request the SDK signs makes a blocking
 * HTTP call. Uploads use the SDK's asynchronous put. getObjectSample downloads synchronously into
 * a local file and can be cut short by stopAll through the shared volatile flag.
 * getObjectSampleFromFile downloads asynchronously with no progress reports and no stop. Download
 * outcomes go to a FileDownloadManager.DownloadListener.
 */
package com.solrorel.vshow.uploadfile;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCustomSignerCredentialProvider;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.solrorel.vshow.net.http.BaseResponseEntity;
import com.solrorel.vshow.net.http.Requester;
import com.solrorel.vshow.util.FileUtil;
import com.solrorel.vshow.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class AliOSS {
    private static AliOSS instance;
    private static OSS oss;
    private static Context context;
    private static long time = System.currentTimeMillis();
    /**
     * Read by getObjectSample's read loop between chunks; volatile so that a stopAll from another
     * thread is seen there.
     */
    private volatile boolean bStop;

    /**
     * Keeps the first non-null context it is given and creates the instance on the first call.
     * That first call must pass a non-null context, because the constructor's initOSS reads
     * context.getApplicationContext(). Later calls may pass null, as FileDownloadManager.stopAll
     * does.
     */
    public static AliOSS getInstance(Context context) {
        if (AliOSS.context == null && context != null) {
            AliOSS.context = context;
        }
        if (instance == null) {
            instance = new AliOSS();
        }
        return instance;
    }

    private AliOSS() {
        initOSS();
    }

    /**
     * Uses the endpoint from the vshow.oss.endpoint system property, or the built-in regional
     * default. The SDK hands each string it must sign to signContent, which passes it to getSign.
     */
    private void initOSS() {
        OSSCustomSignerCredentialProvider credentialProvider = new OSSCustomSignerCredentialProvider() {
            @Override
            public String signContent(String self) {
                return getSign(self);
            }
        };
         oss= new OSSClient(
                context.getApplicationContext(),
                System.getProperty("vshow.oss.endpoint", "https://oss-ap-southeast-1.aliyuncs.com"),
                credentialProvider);

    }

    /**
     * Sends content to file/sign (tag ossSign) as a blocking request and returns the data field of
     * the JSON reply. If the reply is not JSON or has no data field, an empty string is returned
     * and handed to the SDK as the signature.
     */
    private String getSign(String content) {
        String sign = "";
        BaseResponseEntity entity = Requester.INSTANCE.post("file/sign", "ossSign").
                addParam("content", content).sync();
        try {
            JSONObject jsonObject = new JSONObject(entity.getValue());
            sign = jsonObject.optString("data", "");
        } catch (Exception e) {

        }
        return sign;
    }

    // 把Inputstream转换为字符串.
    private static String is2String(InputStream is) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        while ((len = is.read(buffer)) != -1) {
            baos.write(buffer, 0, len);
        }
        is.close();
        // Closes the caller's stream once it is fully read, then decodes the bytes with the
        // platform default charset.
        String result = new String(baos.toByteArray());
        return result;
    }
    /**
     * Affects only a getObjectSample download that is already in its read loop. getObjectSample
     * clears the flag when it starts, so a stop issued before then is lost.
     */
    public void stopAll() {
        bStop = true;
    }

    /**
     * Starts an asynchronous upload of cachePath under uploadName, with the content type that
     * FileUtil derives from the file and an x-oss-expires user header. The SDK reports progress
     * and completion on its own threads; progressCallback may be null.
     */
    public void asyncPutObjectFromLocalFile(String bucket, String uploadName, String cachePath,
                                            OSSProgressCallback progressCallback,
                                            OSSCompletedCallback callback) {
        PutObjectRequest put = new PutObjectRequest(bucket, uploadName, cachePath);
        ObjectMetadata metadata = new ObjectMetadata();
        // Current Unix seconds minus 600: at 1,000,000 s the value is 999400.
        metadata.addUserMetadata("x-oss-expires", String.valueOf((System.currentTimeMillis() / 1000L) - 600));
        String contentType = FileUtil.INSTANCE.getMimeType(new File(cachePath));
        metadata.setContentType(contentType);
        put.setMetadata(metadata);
        time = System.currentTimeMillis();
        if (progressCallback != null) {
            put.setProgressCallback(progressCallback);
        }
        oss.asyncPutObject(put, callback);
    }

    // 上传文件
    public void asyncPutObjectFromFile(String bucket, String uploadName, String cachePath, OSSCompletedCallback callback) {

        // 构造上传请求
        PutObjectRequest put = new PutObjectRequest(bucket, uploadName, cachePath);

        oss.asyncPutObject(put,callback);
    }

    // 获取文件同步
    public void getObjectSample(String bucket, String object, String localfile, FileDownloadManager.DownloadListener downloadListener) {
        // Blocks the calling thread for the whole download, so it must run off the main thread;
        // FileDownloadManager runs it on its pool. Clearing the flag here makes each call start
        // unstopped.
        bStop = false;
        GetObjectRequest get = new GetObjectRequest(bucket, object);
        try {
            GetObjectResult getResult = oss.getObject(get);
            Log.INSTANCE.d("Content-Length", "" + getResult.getContentLength());
            InputStream inputStream = getResult.getObjectContent();
            long totalSize = getResult.getContentLength();
            // 处理数据
            byte[] buffer = new byte[2048];
            int len;
            FileOutputStream fout = null;
            try {
                File file = new File(localfile);
                if (file.exists()) {
                    Log.INSTANCE.e("AliOSS", "file is exists");
                } else {
                    Log.INSTANCE.e("AliOSS", "file is not exists");
                }
                // Opening the stream truncates any existing file, so the log above only tells
                // whether an older copy is being overwritten.
                fout = new FileOutputStream(file);
                long sumLen = 0;
                // bStop is tested after each read. On a stop, the chunk just read is not written,
                // and len keeps its positive value.
                while ((len = inputStream.read(buffer)) != -1 && !bStop) {
                    Log.INSTANCE.d("asyncGetObjectSample", "read length: " + len);
                    fout.write(buffer, 0, len);
                    sumLen += len;
                    // Percent of bytes written: 1024 of 4096 gives 0.25 * 100 = 25.
                    downloadListener.onDownloadProgress((int) ((sumLen * 1.0f / totalSize) * 100));
                }
                // len is -1 only when the stream has ended; otherwise the loop quit because of a
                // stop, which is reported as a failure. The finally block still closes both
                // streams on this early return.
                if (len != -1) {
                    downloadListener.onDownloadFailed();
                    return;
                }
                Log.INSTANCE.d("asyncGetObjectSample", "download success.");
                downloadListener.onDownloadSuccess();
                ObjectMetadata metadata = getResult.getMetadata();
                Log.INSTANCE.d("ContentType", metadata.getContentType());
            } catch (Exception e) {
                e.printStackTrace();
                downloadListener.onDownloadFailed();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {

                    }
                }
                if (fout != null) {
                    try {
                        fout.close();
                    } catch (IOException e) {

                    }
                }
            }

        }// 请求异常
        catch (ClientException clientExcepion) {
            // 本地异常如网络异常等
            clientExcepion.printStackTrace();
            downloadListener.onDownloadFailed();
        } catch (ServiceException serviceException) {
            // 服务异常
            Log.INSTANCE.e("RequestId", serviceException.getRequestId());
            Log.INSTANCE.e("ErrorCode", serviceException.getErrorCode());
            Log.INSTANCE.e("HostId", serviceException.getHostId());
            Log.INSTANCE.e("RawMessage", serviceException.getRawMessage());
            downloadListener.onDownloadFailed();
        } catch (Exception e) {
            e.printStackTrace();
            downloadListener.onDownloadFailed();
        }
    }


    // 获取文件sample  输出到dest_file中
    public void getObjectSampleFromFile(String bucket, String object, final String dest_file, FileDownloadManager.DownloadListener downloadListener) {
        // 创建异步回调的请求
        GetObjectRequest get = new GetObjectRequest(bucket, object);
        // Returns at once; the SDK later calls one of the two methods below on its own thread. The
        // whole stream is copied with no progress reports, and stopAll has no effect on it.
        oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                // 请求成功
                InputStream inputStream = result.getObjectContent();
                // 处理数据
                byte[] buffer = new byte[1024];
                int len;
                FileOutputStream fout = null;
                try {
                    fout = new FileOutputStream(dest_file);
                    while ((len = inputStream.read(buffer)) != -1) {
                        fout.write(buffer, 0, len);
                    }
                    // Success is reported only after the last byte is written; both streams are
                    // closed afterwards in finally.
                    downloadListener.onDownloadSuccess();
                } catch (IOException e) {
                    e.printStackTrace();
                    downloadListener.onDownloadFailed();
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {

                        }
                    }
                    if (fout != null) {
                        try {
                            fout.close();
                        } catch (IOException e) {

                        }
                    }
                }


            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                // 请求异常
                if (clientExcepion != null) {
                    // 本地异常如网络异常等
                    clientExcepion.printStackTrace();
                }
                // Either exception may be null, so each is logged only when present; failure is
                // reported in every case.
                if (serviceException != null) {
                    // 服务异常
                    Log.INSTANCE.e("ErrorCode", serviceException.getErrorCode());
                    Log.INSTANCE.e("RequestId", serviceException.getRequestId());
                    Log.INSTANCE.e("HostId", serviceException.getHostId());
                    Log.INSTANCE.e("RawMessage", serviceException.getRawMessage());
                }
                downloadListener.onDownloadFailed();
            }
        });
    }
}
