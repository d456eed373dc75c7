package com.solrorel.vshow.uploadfile;

/**
 * filePath may be a compressed temp copy rather than the original file.
 */
public interface IUploadProgressCallback {
    /**
     * @param currentSize 文件上传进度 单位字节
     * @param totalSize 总字节
     */
    void onProgress(String filePath, long currentSize, long totalSize);
}
